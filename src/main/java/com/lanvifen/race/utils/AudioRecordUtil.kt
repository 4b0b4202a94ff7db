/*
 * Captures microphone audio as 16-bit PCM at 16000 Hz into a .pcm file named by the start time in
 * milliseconds, then copies it behind a 44-byte WAV header into a matching .wav file. The single
 * shared instance runs each capture as a job on a one-thread executor, and startRecording ends any
 * earlier capture before submitting the next. stopRecording and cancelRecording clear the volatile
 * isRecord flag to end the job's read loop, then block on its Future until the job, WAV step
 * included, has finished. Callbacks run on the executor thread and the job uses the listener with
 * !!, so setListener must come first.
 */
package com.lanvifen.race.utils

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.lanvifen.race.config.AppPaths
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * 用来实现录音功能
 */
class AudioRecordUtil//创建好录音相关的设置
private constructor() {
    // Both are named from the same startTime, so each recording yields a .pcm and .wav pair
    // sharing one millisecond stamp.
    private var pcmFile: File? = null
    private var wavFile: File? = null
    /**
     * 是否正在录音
     */
    @Volatile
    private var isRecord: Boolean = false
    // Read by the job only after its read loop ends; when true the job skips the WAV step and
    // resets it to false itself.
    @Volatile
    private var mCancel: Boolean = false
    private var startTime: Long = 0
    private var endTime: Long = 0
    private var stopTime: Long = 0
    private var recordLength: Long = 0
    private var future: Future<*>? = null
    private var listener: RecordCallback2? = null

    private val sampleRateInHz = 16000//设置采样率,默认16000，44.1K手机通用
    private val channelConfig = 1//设置单声道声道
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT//设置音频数据格式:PCM 16位每个样本，保证设备支持。PCM 8位每个样本，不一定能得到设备支持
    private var mRecorder: AudioRecord? = null
    private val filePath: String = AppPaths.recordDir
    private var bufferSizeInBytes: Int//音频缓冲区大小(计算得到的最小缓冲区大小),
    private var executor: ExecutorService//内部线程池

    init {
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)
        executor = Executors.newSingleThreadExecutor()
    }

    companion object {     //获取单例

        val instance: AudioRecordUtil
            get() = SingletonHolder.getInstance()
    }

    /**
     * 内部单例类
     */
    private object SingletonHolder {
        private val INSTANCE = AudioRecordUtil()

        internal fun getInstance(): AudioRecordUtil {
            return INSTANCE
        }
    }

    /**
     * 开始录音并存储
     */
    fun startRecording() {
        // Blocks until any running job has ended, so the new job never overlaps the old one on
        // mRecorder.
        stopRecording()//停止录音
        mCancel = false
        // Set on the caller's thread before submitting, so a stop or cancel issued before the job
        // starts running still waits on its Future.
        isRecord = true//改变录音状态
        future = executor.submit(Runnable {
            try {
                releaseRecorder()
                //音频录音实例，从麦克风录制的音频来源。设置录音的采样率，声道，录音质量
                mRecorder = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes)
                if (mRecorder!!.state == AudioRecord.STATE_UNINITIALIZED) {
                    LogUtils2.logDebug("AudioRecordUtil", "AudioRecord初始化失败")
                    listener!!.onRecordError("录音初始化失败，请检查是否有占用麦克风的应用，关闭其后再重试")
                    return@Runnable
                }
                startTime = System.currentTimeMillis()//保存录音开始时间
                pcmFile = createFile(filePath, "$startTime.pcm")
                wavFile = createFile(filePath, "$startTime.wav")
                mRecorder!!.startRecording()//开始录音
                endTime = startTime
                // A recorder that does not enter the recording state ends the job before any file
                // stream is opened.
                if (mRecorder!!.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
                    listener!!.onRecordError("录音意外终止，请检查是否有占用麦克风的应用，关闭其后再重试")
                    releaseRecorder()
                    isRecord = false
                    return@Runnable
                }
                // The listener gets the .wav path now, though that file is only written after
                // capture stops.
                listener!!.onRecordStart(wavFile!!.absolutePath)
                //recordingState为RECORDSTATE_RECORDING时
                val audioBuffer = ByteArray(bufferSizeInBytes)//暂时存储变量（缓冲区）
                // PCM chunks are appended until isRecord is cleared or the recorder leaves the
                // recording state; use closes the stream before writeWav reads the file.
                FileOutputStream(pcmFile!!.absoluteFile).use { fos ->//根据录音生成文件路径生成写入流
                    while (isRecord && mRecorder!!.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        //从流里读数据到缓存变量，并返回读取到字节个数
                        val read = mRecorder!!.read(audioBuffer, 0, audioBuffer.size)
                        fos.write(audioBuffer, 0, read)//向流里写入数据
                    }
                }
                stopTime = System.currentTimeMillis()
                // A cancelled recording keeps its .pcm file and produces no .wav.
                if (mCancel) {//录音被取消时不生成wav文件
                    mCancel = false
                    return@Runnable
                }
                //生成wav文件
                recordLength = (stopTime - endTime) / 1000
                LogUtils2.logDebug("AudioRecordUtil", "recordLength=${stopTime - endTime}")
                if (recordLength > 300) {
                    listener!!.onRecordError("录音出现错误(录音未及时停止)，请重试")
                    return@Runnable
                }
                writeWav(pcmFile!!.absolutePath, wavFile!!.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                listener!!.onRecordError("录音出现错误，请重试(异常:$e)")
            } finally {
                isRecord = false
                releaseRecorder()
            }
        })
    }

    /**
     * 停止录音
     */
    @Synchronized
    fun stopRecording() {
        // Once the flag is cleared the job stops at its next loop check; the caller stays blocked
        // through any WAV conversion.
        if (!isRecord) return
        //这时可能还在run中，recordingState可能还没有改变
        isRecord = false
        if (future != null) {
            try {
                future!!.get()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                future = null
            }
        }
    }

    /**
     * 取消录音
     */
    @Synchronized
    fun cancelRecording() {
        // Waits like stopRecording, but the job then discards the capture instead of converting
        // it.
        if (!isRecord) return
        //这时可能还在run中
        // Set before isRecord is cleared, so the worker sees it after the loop ends.
        mCancel = true
        isRecord = false
        if (future != null) {
            try {
                future!!.get()//run的逻辑执行完了，且执行完了finally才返回
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                future = null
            }
        }
    }

    /**
     * 录音转为wav
     * @param inFilename 源文件路径
     * @param outFilename 目标文件路径
     */
    @Throws(Exception::class)
    private fun writeWav(inFilename: String, outFilename: String) {
        val audioBuffer = ByteArray(bufferSizeInBytes)
        val longSampleRate = sampleRateInHz.toLong()
        val channel = channelConfig
        // 16 bits × 16000 Hz × 1 channel / 8 = 32000 bytes per second.
        val byteRate = 16 * longSampleRate * channel / 8
        FileInputStream(inFilename).use { fis ->
            FileOutputStream(outFilename).use { fos ->
                val totalAudioLen = fis.channel.size()
                // The RIFF size excludes the first 8 header bytes: 320000 PCM bytes (10 s) give
                // 320036.
                val totalDataLen = totalAudioLen + 36
                writeWavHeader(fos, totalAudioLen, totalDataLen, longSampleRate, channel, byteRate)
                var read = 0
                while (fis.read(audioBuffer).also { read = it } != -1) {
                    fos.write(audioBuffer, 0, read)
                }
            }
        }
        listener!!.onRecordFinish(wavFile!!.absolutePath, wavFile!!.length())
    }

    /**
     * 给wav加头文件
     * @param fos 文件流
     * @param totalAudioLen 总大小
     * @param totalDataLen 数据总大小
     * @param longSampleRate 采样率
     * @param channel 声道
     * @param byteRate 比特率
     * @throws Exception 写入到文件时出错
     */
    @Throws(Exception::class)
    private fun writeWavHeader(fos: FileOutputStream, totalAudioLen: Long,
                               totalDataLen: Long, longSampleRate: Long, channel: Int, byteRate: Long) {
        // Multi-byte fields are little-endian, low byte first: 16000 (0x3E80) is stored as 0x80,
        // 0x3E, 0, 0.
        val header = ByteArray(44)
        header[0] = 'R'.toByte() // RIFF
        header[1] = 'I'.toByte()
        header[2] = 'F'.toByte()
        header[3] = 'F'.toByte()
        header[4] = (totalDataLen and 0xff).toByte() //数据大小
        header[5] = (totalDataLen shr 8 and 0xff).toByte()
        header[6] = (totalDataLen shr 16 and 0xff).toByte()
        header[7] = (totalDataLen shr 24 and 0xff).toByte()
        header[8] = 'W'.toByte() //WAVE
        header[9] = 'A'.toByte()
        header[10] = 'V'.toByte()
        header[11] = 'E'.toByte()
        header[12] = 'f'.toByte() // 'fmt ' 块
        header[13] = 'm'.toByte()
        header[14] = 't'.toByte()
        header[15] = ' '.toByte()
        header[16] = 16 //4 bytes: size of 'fmt ' chunk
        header[17] = 0
        header[18] = 0
        header[19] = 0
        header[20] = 1 //format = 1
        header[21] = 0
        header[22] = channel.toByte()
        header[23] = 0 //声道
        header[24] = (longSampleRate and 0xff).toByte()
        header[25] = (longSampleRate shr 8 and 0xff).toByte()
        header[26] = (longSampleRate shr 16 and 0xff).toByte()
        header[27] = (longSampleRate shr 24 and 0xff).toByte()
        header[28] = (byteRate and 0xff).toByte()
        header[29] = (byteRate shr 8 and 0xff).toByte()
        header[30] = (byteRate shr 16 and 0xff).toByte()
        header[31] = (byteRate shr 24 and 0xff).toByte()
        // Fixed at 2 bytes per frame, matching 16-bit samples in one channel.
        header[32] = 2 // block align
        header[33] = 0
        header[34] = 16 // bits per sample
        header[35] = 0
        header[36] = 'd'.toByte()
        header[37] = 'a'.toByte()
        header[38] = 't'.toByte()
        header[39] = 'a'.toByte()
        header[40] = (totalAudioLen and 0xff).toByte() //数据总大小
        header[41] = (totalAudioLen shr 8 and 0xff).toByte()
        header[42] = (totalAudioLen shr 16 and 0xff).toByte()
        header[43] = (totalAudioLen shr 24 and 0xff).toByte()
        fos.write(header, 0, 44)
    }

    /**
     * 停止并释放录音器
     */
    fun releaseRecorder() {
        if (mRecorder == null || mRecorder!!.recordingState != AudioRecord.STATE_INITIALIZED) mRecorder?.stop()
        if (mRecorder != null) mRecorder!!.release()
        // Nulling the field makes a repeated call, like the finally after the early release above,
        // skip release.
        mRecorder = null
    }

    /**
     * 创建文件
     * @param parentPath 父Path
     * @param childName 子Name
     * @return File
     */
    private fun createFile(parentPath: String, childName: String): File {
        // Only ensures the parent directory exists; the file itself is created when a stream opens
        // it.
        val file = File(parentPath, childName)
        val parentFolder = file.parentFile
        if (parentFolder == null || !parentFolder.exists()) parentFolder.mkdirs()
        return file
    }

    /**
     * 设置录音状态监听
     * @param listener 监听回调
     */
    fun setListener(listener: RecordCallback2) {
        // Read by the executor thread whenever a callback fires.
        this.listener = listener
    }

    // All three callbacks run on the executor thread, not on the thread that called
    // startRecording.
    interface RecordCallback2 {
        /**
         * 录音开始的回调
         * @param path 保存路径
         */
        fun onRecordStart(path: String)

        /**
         * 录音结束的回调
         * @param path 保存的实际地址
         * @param time 录音文件的长度(字节)
         */
        fun onRecordFinish(path: String, time: Long)

        /**
         * 录音出错的回调
         * @param msg 错误信息
         */
        fun onRecordError(msg: String?)
    }
}
