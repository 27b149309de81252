/*
 * Starts a quiz data load that reports to a QuizDataListener, or cancels it.
 */
package com.evvania.kaltura.kmsapplication.playkit.quiz

interface IQuizDataTask {

    fun execute(listener: QuizDataListener)

    fun cancel()
}
