/*
 * Receives the result of a quiz data load: either the loaded KMSQuizData or a failure that carries
 * no details.
 */
package com.evvania.kaltura.kmsapplication.playkit.quiz

import com.evvania.kaltura.kmssdk.Models.KMSQuizData

interface QuizDataListener {

    fun onQuizDataLoaded(quizData: KMSQuizData)

    fun onQuizDataFailed()
}
