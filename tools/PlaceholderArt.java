// Placeholder button images: a filled rounded rectangle with a short word, so a button says what a tap
// does. Needs a CJK font (Debian: fonts-wqy-zenhei). Run from the project root: java tools/PlaceholderArt.java
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

public class PlaceholderArt {
    static final String RES = "src/main/res/";

    public static void main(String[] args) throws Exception {
        // title bars: dark on light bars (back_selector, CourseDetailActivity), white on dark ones
        draw("drawable-xxhdpi/back_normal", "返回", 0x333333, 0xFFFFFF);
        draw("drawable-xxhdpi/back_pressed", "返回", 0x666666, 0xFFFFFF);
        draw("drawable-xxhdpi/back_white_normal", "返回", 0xFFFFFF, 0x333333);
        draw("drawable-xxhdpi/back_white_pressed", "返回", 0xBBBBBB, 0x333333);
        // CustomVideoView shows video_play while playing (a tap pauses) and video_pause while paused
        draw("mipmap-xxhdpi/video_play", "暂停", 0xFFFFFF, 0x333333);
        draw("mipmap-xxhdpi/video_pause", "播放", 0x2E7D32, 0xFFFFFF);
        draw("mipmap-xxhdpi/video_screen_full", "全屏", 0xFFFFFF, 0x333333);
        draw("mipmap-xxhdpi/video_screen", "小屏", 0xFFD54F, 0x333333);
        // CustomVVP shows ic_player_mp_pause while playing; its screen switch is a selector
        draw("mipmap-xxhdpi/ic_player_mp_pause", "暂停", 0xFFFFFF, 0x333333);
        draw("drawable-xxhdpi/player_screen_normal", "全屏", 0xFFFFFF, 0x333333);
        draw("drawable-xxhdpi/player_screen_pressed", "全屏", 0xAAAAAA, 0x333333);
        draw("drawable-xxhdpi/player_miniscreen_normal", "小屏", 0xFFD54F, 0x333333);
        draw("drawable-xxhdpi/player_miniscreen_pressed", "小屏", 0xB39B3A, 0x333333);
    }

    static void draw(String name, String word, int fill, int ink) throws Exception {
        Font font = new Font("WenQuanYi Zen Hei", Font.BOLD, 32);
        if (font.canDisplayUpTo(word) != -1) throw new IllegalStateException("no CJK font for " + word);
        BufferedImage image = new BufferedImage(90, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(fill));
        g.fillRoundRect(0, 0, 90, 60, 18, 18);
        g.setColor(new Color(ink));
        g.setFont(font);
        FontMetrics m = g.getFontMetrics();
        g.drawString(word, (90 - m.stringWidth(word)) / 2, (60 - m.getHeight()) / 2 + m.getAscent());
        g.dispose();
        ImageIO.write(image, "png", new File(RES + name + ".png"));
    }
}
