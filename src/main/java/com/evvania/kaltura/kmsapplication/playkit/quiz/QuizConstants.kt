/*
 * Holds quiz constants: a permission request code, a clustering percentage threshold, a progress
 * bar maximum and two timing values.
 */
package com.evvania.kaltura.kmsapplication.playkit.quiz

class QuizConstants {
    companion object {
        const val QUIZ_WRITE_PERMISSION_CODE = 1001
        const val CLUSTERING_PERCENTAGE_THRESHOLD = 5
        const val PROGRESS_BAR_MAX = 100
        const val REMOVE_CONTROLS_TIMEOUT = 3250
        const val ANSWER_QUIZ_DELAY = 1500
    }
}
