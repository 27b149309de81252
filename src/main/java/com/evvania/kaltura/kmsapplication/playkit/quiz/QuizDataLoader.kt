/*
 * Loads everything needed to show an in-video quiz for one entry: the quiz settings, an optional
 * PDF link, the viewer's current quiz attempt (reused or newly created), that attempt's answers,
 * the sorted questions and the viewer's view history. It combines them into one KMSQuizData for a
 * QuizDataListener. execute launches on the main thread, and fetchQuizData then runs each step in
 * turn on the IO dispatcher. awaitQuizComponent turns every listener-based controller call into a
 * suspending call. Any failed step reports onQuizDataFailed and cancels the whole load, so
 * onQuizDataLoaded is never called.
 */
package com.evvania.kaltura.kmsapplication.playkit.quiz

import android.content.Context
import com.flurry.android.FlurryAgent
import com.kaltura.client.APIOkRequestsExecutor
import com.kaltura.client.Configuration
import com.kaltura.client.enums.UserEntryStatus
import com.kaltura.client.services.UserEntryService
import com.kaltura.client.types.CuePoint
import com.kaltura.client.types.QuestionCuePoint
import com.kaltura.client.types.Quiz
import com.kaltura.client.types.QuizUserEntry
import com.kaltura.client.types.UserEntry
import com.kaltura.client.types.ViewHistoryUserEntry
import com.kaltura.client.types.ViewHistoryUserEntryFilter
import com.evvania.kaltura.kmsapplication.utils.ApiHelper
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmssdk.Controllers.KMSQuizController
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import com.evvania.kaltura.kmssdk.Models.KMSQuizData
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The fetch steps fill the mutable fields in order. mLastQuizUserEntry and mQuizData are lateinit,
 * so reading either before its step has run throws UninitializedPropertyAccessException.
 */
class QuizDataLoader(
        val context: Context,
        val entry: KMSEntry) : IQuizDataTask {

    /**
     * Tied to this loader: once cancel() has run, a later launch from execute is cancelled at once
     * and delivers nothing.
     */
    private val mUiScope = CoroutineScope(Dispatchers.Main)
    private val kmsInstance: KMS
    private val mUserId: String
    private lateinit var mQuizData: KMSQuizData
    private lateinit var mLastQuizUserEntry: QuizUserEntry
    /**
     * Answer cue points of the current attempt, assigned by handleQuizEntries.
     */
    private var mAnswers: List<CuePoint>? = null
    val mQuizApiController: KMSQuizController
    /**
     * Stays null when the viewer has no earlier attempts, because only the non-empty branch of
     * handleQuizEntries assigns it.
     */
    private var mQuizUserEntries: List<UserEntry>? = null
    /**
     * Assigned in execute and read by the error path of awaitQuizComponent, so execute must run
     * before any fetch.
     */
    lateinit var mListener: QuizDataListener

    /**
     * Construction itself has effects: it logs an analytics event and makes this entry the KMS
     * current entry.
     */
    init {
        FlurryAgent.logEvent("IVQ Entry Viewed")
        kmsInstance = KMS.getInstance(context)
        with(kmsInstance) {
            setCurrentEntry(entry)
            // Empty for an anonymous viewer, who has no quiz to take: execute reports a failure.
            mUserId = userAccess?.userId ?: ""
            mQuizApiController = quizController
        }
    }

    /**
     * With an empty user id, the failure is reported on the calling thread and nothing is
     * launched. Otherwise onQuizDataLoaded runs on the main thread, and only if every fetch step
     * finished.
     */
    override fun execute(listener: QuizDataListener) {
        mListener = listener
        if (mUserId.isEmpty()) {
            listener.onQuizDataFailed()
            return
        }
        mUiScope.launch {
            fetchQuizData()
            mListener.onQuizDataLoaded(mQuizData)
        }
    }

    /**
     * The steps run one after another: fetchPdfUrl needs the quiz result, and handleQuizEntries
     * must set mLastQuizUserEntry before it is read below.
     */
    private suspend fun fetchQuizData() {
        withContext(Dispatchers.IO) {
            val quiz = fetchQuiz()
            val pdfUrl = fetchPdfUrl(quiz)
            val quizUserEntries = fetchUserEntries()
            handleQuizEntries(quizUserEntries)
            val questions = fetchQuestionCuePoints()
            val viewHistoryUserEntry = fetchViewHistory()

            // The submitted flag and the score both come from the single current attempt, not from
            // the whole list of attempts.
            val isQuizSubmitted = mLastQuizUserEntry.status == UserEntryStatus.QUIZ_SUBMITTED
            val quizData = KMSQuizData(questions, entry, quiz, mLastQuizUserEntry, isQuizSubmitted, pdfUrl)
            quizData.createUserQuestionAnswersMapping(quizData.questionsList, mAnswers)
            quizData.userEntries = mQuizUserEntries
            quizData.viewHistoryUserEntry = viewHistoryUserEntry
            quizData.score = mLastQuizUserEntry.score
            mQuizData = quizData
        }
    }

    private suspend fun fetchQuiz() = awaitQuizComponent<Quiz> { callback ->
        mQuizApiController.getQuiz(entry, object : KMSQuizController.GetQuizListener {
            override fun onGetQuizCompleted(quiz: Quiz) {
                callback.onComplete(quiz)
            }

            override fun onGetQuizFailed() {
                callback.onError()
            }
        })
    }

    private suspend fun fetchUserEntries() = awaitQuizComponent<List<UserEntry>> { callback ->
        mQuizApiController.getQuizUserEntry(entry.id, mUserId, object : KMSQuizController.GetQuizUserEntryListener {
            override fun onGetQuizUserEntry(userEntryList: List<UserEntry>) {
                callback.onComplete(userEntryList)
            }

            override fun onGetQuizUserEntryFailed() {
                callback.onError()
            }
        })
    }

    /**
     * With entries present, the first element after Utils.sortQuizUserEntry becomes the current
     * attempt. For example, with [A, B] sorted to [B, A], B is used and answers are requested for
     * B's id. With none, a new quiz user entry is created on the server.
     */
    private suspend fun handleQuizEntries(quizUserEntries: List<UserEntry>) {
        if (quizUserEntries.isNotEmpty()) {
            Utils.sortQuizUserEntry(quizUserEntries)
            mQuizUserEntries = quizUserEntries
            mLastQuizUserEntry = quizUserEntries[0] as QuizUserEntry
        } else {
            mLastQuizUserEntry = createUserEntry() as QuizUserEntry
        }
        mAnswers = fetchAnswersCuePoints(mLastQuizUserEntry.id.toString())
    }

    private suspend fun createUserEntry() = awaitQuizComponent<UserEntry> { callback ->
        mQuizApiController.createQuizUserEntry(entry.id, mUserId, object : KMSQuizController.CreateQuizUserEntryListener {
            override fun onCreateQuizUserEntry(userEntry: UserEntry) {
                callback.onComplete(userEntry)
            }

            override fun onCreateQuizUserEntryFailed() {
                callback.onError()
            }
        })
    }

    private suspend fun fetchAnswersCuePoints(userEntryId: String) = awaitQuizComponent<List<CuePoint>> { callback ->
        mQuizApiController.getQuizAnswersCuePoint(
            entry.id,
            userEntryId,
            object : KMSQuizController.GetQuizAnswerListener {
                override fun onGetQuizAnswersCuePoints(answers: List<CuePoint>) {
                    callback.onComplete(answers)
                }

                override fun onGetQuizAnswersCuePointsFailed() {
                    callback.onError()
                }
            })
    }

    /**
     * The questions are sorted by Utils.sortQuestionList before the coroutine resumes, so the
     * KMSQuizData receives them already in that order.
     */
    private suspend fun fetchQuestionCuePoints() = awaitQuizComponent<List<QuestionCuePoint>> { callback ->
        mQuizApiController.getQuizQuestionCuePoints(entry, object : KMSQuizController.GetQuizQuestionsListener {
            override fun onGetQuizQuestionsQuePoints(questions: List<CuePoint>) {
                val sortedQuestions = Utils.sortQuestionList(questions as List<QuestionCuePoint>)
                callback.onComplete(sortedQuestions)
            }

            override fun onGetQuestionsQuePointsFailed() {
                callback.onError()
            }
        })
    }

    /**
     * When the quiz does not allow downloads, this resumes at once with null and makes no request.
     * When a download is allowed, a failed PDF lookup fails the whole load.
     */
    private suspend fun fetchPdfUrl(quiz: Quiz) = awaitQuizComponent<String?> { callback ->
        if (quiz.allowDownload) {
            mQuizApiController.getQuizPdfUrl(entry, object : KMSQuizController.GetQuizPdfListener {
                override fun onPdfUrlComplete(quizPdfUrl: String) {
                    callback.onComplete(quizPdfUrl)
                }

                override fun onGetPdfFailed() {
                    callback.onError()
                }
            })
        } else {
            callback.onComplete(null)
        }
    }

    /**
     * Builds a separate client with the entry's player KS, pointed at the configured service URL,
     * and queues a list request filtered by this user and entry. Logging is switched on for the
     * shared executor.
     */
    private suspend fun fetchViewHistory() = awaitQuizComponent<ViewHistoryUserEntry?> { callback ->
        val ks = entry.entryPlayerKs
        val client = ApiHelper.getClient(ks)
        val config = Configuration()
        val kmsConfig = kmsInstance.config
        val userAccess = kmsInstance.userAccess
        config.setEndpoint(kmsConfig.serviceUrl)
        client.setConnectionConfiguration(config)
        val executor = APIOkRequestsExecutor.getExecutor()
        executor.enableLogs(true)
        val userEntryFilter = ViewHistoryUserEntryFilter()
        userEntryFilter.userIdEqual = userAccess.userId
        userEntryFilter.entryIdEqual = entry.id
        val userEntryListRequestBuilder = UserEntryService.list(userEntryFilter)
        userEntryListRequestBuilder.setCompletion { result ->
            // Keeps the last returned entry that has a reached time
            var viewHistoryUserEntry: ViewHistoryUserEntry? = null
            // A null result list resumes with null. For example, if the first two of three results
            // have a reached time, the second one is returned.
            result.results?.let { objects ->
                objects.objects?.let {
                    for (parseObject in it) {
                        val entry = parseObject as ViewHistoryUserEntry
                        val lastViewedTime = entry.lastTimeReached
                        if (lastViewedTime != null) {
                            viewHistoryUserEntry = entry
                        }
                    }
                }
            }
            callback.onComplete(viewHistoryUserEntry)
        }
        executor.queue(userEntryListRequestBuilder.build(client))
    }


    // Suspends until the listener-based call reports back; on error notifies the listener and stops loading
    private suspend fun <R> awaitQuizComponent(block: (callback: Callback<R>) -> Unit): R = suspendCancellableCoroutine { continuation ->
        block.invoke(object : Callback<R> {
            // Resumes the suspended fetch step with the value passed to onComplete.
            override fun onComplete(result: R) = continuation.resume(result)
            // The failure report is posted to Main through GlobalScope, so it still runs after
            // mUiScope is cancelled below. Cancelling the continuation makes the suspended step
            // throw CancellationException, which skips onQuizDataLoaded.
            override fun onError() {
                GlobalScope.launch(Dispatchers.Main) {
                    mListener.onQuizDataFailed()
                }
                continuation.cancel()
                this@QuizDataLoader.cancel()
            }
        })
    }

    /**
     * Cancels the launched load and any step that is suspended. A controller callback that arrives
     * later finds its continuation cancelled and cannot deliver data.
     */
    override fun cancel() {
        mUiScope.cancel()
    }

    /**
     * Each fetch wrapper maps its controller listener's success and failure methods onto these two
     * calls.
     */
    interface Callback<T> {
        fun onComplete(result: T)
        fun onError()
    }
}
