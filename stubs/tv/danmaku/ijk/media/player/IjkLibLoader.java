// Stand-in for ijkplayer's IjkLibLoader (tv.danmaku.ijk.media.player, not served): the loader type IjkMediaPlayer.loadLibrariesOnce takes.
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
}
