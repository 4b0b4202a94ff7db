/*
 * Converts an engine RecordResult into a SubmitRecordEntity, carrying its scores as strings and
 * one WordsDetailEntity per word, and builds a local sound file path from a URL.
 */
package com.lanvifen.race.utils

import com.lanvifen.engine.RecordResult
import com.lanvifen.race.config.AppPaths
import com.lanvifen.race.entity.SubmitRecordEntity
import com.lanvifen.race.entity.WordsDetailEntity
import com.lanvifen.utils.CodeGenUtil

object RecordUtils {
    @JvmStatic
    fun toSubmitRecord(model_id: String, result: RecordResult?): SubmitRecordEntity? {
        // A null result yields null rather than an empty entity.
        if (result == null) return null

        val submitRecord = SubmitRecordEntity()
        // If any step throws, the exception is printed and the partly filled entity is still
        // returned.
        try {
            submitRecord.set_from(result.from)
            submitRecord.setAudioUrl(result.audioUrl)
            submitRecord.setScore(result.score.toString()) //数字类型的score转置为字符串类型
            submitRecord.setModel_id(model_id)
            submitRecord.setRecordId(result.id)
            submitRecord.setFluency(result.fluency)
            submitRecord.setIntegrity(result.integrity)
            submitRecord.setPronunciation(result.pronunciation)

            val listDetails = ArrayList<WordsDetailEntity>()
            val words: List<RecordResult.WordResult> = result.words //取出词的详情
            if (!words.isEmpty()) {
                for (bean in words) {
                    val submitWordDetail = WordsDetailEntity()
                    submitWordDetail.setScore(bean.score.toString()) //数字类型的score转置为字符串类型
                    submitWordDetail.setText(bean.text)
                    listDetails.add(submitWordDetail)
                }
            }
            // An empty word list still sets an empty details list.
            submitRecord.setDetails(listDetails)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return submitRecord
    }

    /**
     * Appends whatever CodeGenUtil.extractUrlTail returns directly to AppPaths.soundDir, adding no
     * separator.
     */
    @JvmStatic
    fun buildAudioUrl(url: String): String = AppPaths.soundDir + CodeGenUtil.extractUrlTail(url)
}
