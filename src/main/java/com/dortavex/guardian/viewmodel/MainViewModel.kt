/*
 * Holds one StateFlow per screen for the active student and fills each one from SchoolRepository
 * through coroutine jobs stored under fixed keys. An init collector watches the active student id.
 * On each distinct id it records the id, cancels every load, resets every state and reloads the
 * dashboard; the other screens reload only when their own load functions are called. launchLoad
 * tags each job with the student id current at launch, and a result is applied only while
 * isCurrent still matches, so answers for a previous student are dropped. Online fee payment runs
 * as start, then checkout, then server confirmation, and the transaction id is kept in shared
 * preferences so a later fees visit can resume checking it.
 */
package com.dortavex.guardian.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dortavex.guardian.data.local.TokenManager
import com.dortavex.guardian.data.model.MonthRef
import com.dortavex.guardian.data.repository.Result
import com.dortavex.guardian.data.repository.SchoolRepository
import com.dortavex.guardian.ui.screens.MarkSheetTarget
import com.dortavex.guardian.ui.screens.NoticeUiState
import com.dortavex.guardian.ui.screens.ResultsUiState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Shared ViewModel holding the state of every screen for the active student.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The same TokenManager feeds the repository, the cached student used by the dashboard and
     * profile, the token given to the mark-sheet viewer and the account store read in init.
     */
    private val tokenManager = TokenManager(application)
    internal val repository = SchoolRepository(tokenManager)

    // Currently selected student by ID. Every load is tagged with it so results that arrive
    // after a switch to another student are dropped.
    internal val _activeChildId = MutableStateFlow<Int?>(null)
    val activeChildId = _activeChildId.asStateFlow()

    // ── Dashboard ──────────────────────────────────────────────
    internal val _dashboardState = MutableStateFlow(DashboardUiState())
    val dashboardState = _dashboardState.asStateFlow()

    // ── Attendance ─────────────────────────────────────────────
    private val _attendanceState = MutableStateFlow(run {
        // Calendar.MONTH is zero-based, so adding 1 gives 1..12; in March the raw value 2 becomes
        // month 3.
        val cal = Calendar.getInstance()
        AttendanceUiState(
            month = cal.get(Calendar.MONTH) + 1,
            year = cal.get(Calendar.YEAR)
        )
    })
    val attendanceState = _attendanceState.asStateFlow()

    // ── Fees ───────────────────────────────────────────────────
    private val _feesState = MutableStateFlow(FeesUiState())
    val feesState = _feesState.asStateFlow()

    // ── Online fee payment ─────────────────────────────────────
    private val _feePaymentState = MutableStateFlow(FeePaymentUiState())
    /**
     * Each payment stage replaces this state as a whole rather than copying it, so a new stage
     * never carries over an old result or error.
     */
    val feePaymentState = _feePaymentState.asStateFlow()

    // null = sheet closed. When set, the mark-sheet screen is shown on top of the current tab.
    private val _markSheet = MutableStateFlow<MarkSheetTarget?>(null)
    val markSheet = _markSheet.asStateFlow()

    /**
     * onReady runs only after the token has been read and the target set, so a caller that
     * navigates inside onReady already sees a non-null markSheet.
     */
    fun openMarkSheet(path: String, title: String, onReady: () -> Unit) {
        // Fetch the auth token here so the viewer can attach it when downloading the file.
        viewModelScope.launch {
            _markSheet.value = MarkSheetTarget(path, title, tokenManager.token.first())
            onReady()
        }
    }
    /**
     * Dropping the target also drops the token that was stored in it.
     */
    fun closeMarkSheet() { _markSheet.value = null }

    // ── Leaves ─────────────────────────────────────────────────
    private val _leaveState = MutableStateFlow(LeaveUiState())
    val leaveState = _leaveState.asStateFlow()

    // ── Profile ────────────────────────────────────────────────
    private val _profileState = MutableStateFlow(ProfileUiState())
    val profileState = _profileState.asStateFlow()

    // ── Notices ────────────────────────────────────────────────
    private val _noticeState = MutableStateFlow(NoticeUiState())
    val noticeState = _noticeState.asStateFlow()

    // ── Diary (HomeWork) ───────────────────────────────────────
    private val _diaryState = MutableStateFlow(DiaryUiState(date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())))
    val diaryState = _diaryState.asStateFlow()

    // ── Transport ──────────────────────────────────────────────
    private val _transportState = MutableStateFlow(TransportUiState())
    val transportState = _transportState.asStateFlow()

    // ── Results ────────────────────────────────────────────────
    private val _resultsState = MutableStateFlow(
        ResultsUiState(year = Calendar.getInstance().get(Calendar.YEAR))
    )
    val resultsState = _resultsState.asStateFlow()

    /**
     * Holds at most one job per key ("dashboard", "fees", "diary" and so on). Starting a load
     * under a key cancels the job that was running under it.
     */
    private val loadJobs = mutableMapOf<String, Job>()

    /**
     * The student id is read when launchLoad is called, not when the coroutine starts, and is
     * passed into block. Because block runs with the job's own scope as receiver, any launch
     * inside it creates a child of that job and is cancelled along with it.
     */
    private fun launchLoad(key: String, block: suspend CoroutineScope.(requestStudent: Int?) -> Unit) {
        loadJobs.remove(key)?.cancel()
        val requestStudent = _activeChildId.value
        loadJobs[key] = viewModelScope.launch { block(requestStudent) }
    }

    /**
     * Compares the id captured at launch with the active id now. null equals null, so a load
     * started while no student was picked still applies as long as none is picked.
     */
    internal fun isCurrent(requestStudent: Int?): Boolean =
        requestStudent == _activeChildId.value

    /**
     * Full reset for the active student: cancels in-flight requests, puts the screens back into
     * their loading state and reloads the dashboard.
     */
    internal fun reloadAllData() {
        // Cancelling before the states are reset keeps a load for the previous student from
        // writing into the fresh states below.
        loadJobs.values.forEach { it.cancel() }
        loadJobs.clear()
        // A single Calendar read supplies both the attendance month and year and the results year,
        // so all three use the same moment.
        val cal = Calendar.getInstance()
        _dashboardState.value = DashboardUiState(loading = true)
        _attendanceState.value = AttendanceUiState(
            loading = true, month = cal.get(Calendar.MONTH) + 1,
            year = cal.get(Calendar.YEAR)
        )
        _feesState.value = FeesUiState(loading = true)
        _leaveState.value = LeaveUiState(loading = true)
        _profileState.value = ProfileUiState(loading = true)
        _noticeState.value = NoticeUiState(loading = true)
        _diaryState.value = DiaryUiState(loading = true, date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
        // Unlike the other screens, transport is not put into loading here.
        _transportState.value = TransportUiState()      // stays idle until the Transport tab opens
        _resultsState.value = ResultsUiState(loading = true, year = cal.get(Calendar.YEAR))
        // Only the dashboard reloads at this point. The other screens keep loading = true until
        // their own load function is called.
        loadDashboard()
    }

    fun loadDashboard() = launchLoad("dashboard") { requestStudent ->
        _dashboardState.update { it.copy(loading = true, error = null) }
        // first() waits for the first value from the cache, so the cached student is shown before
        // any of the six requests begin.
        val cached = tokenManager.student.first()
        if (isCurrent(requestStudent)) _dashboardState.update { it.copy(linkedStudent = cached) }

        // The child coroutines belong to the "dashboard" job, so cancelling that job also cancels
        // all six requests. Any success clears loading. A failed request leaves its fields as they
        // were; when all six fail, loading ends with an error.
        launch {
            // Uses the current calendar month, not the month chosen on the attendance screen. Null
            // counts become 0.
            val cal = Calendar.getInstance()
            val r = repository.getAttendance(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR))
            if (r is Result.Success && isCurrent(requestStudent)) _dashboardState.update {
                it.copy(loading = false, presentDays = r.data.presentDays ?: 0, absentDays = r.data.absentDays ?: 0)
            }
        }
        launch {
            val r = repository.getFeesResponse()
            if (r is Result.Success && isCurrent(requestStudent)) _dashboardState.update {
                it.copy(loading = false, totalPaid = r.data.totalPaid ?: 0.0, totalDue = r.data.totalDue ?: 0.0)
            }
        }
        launch {
            val r = repository.getNotices()
            if (r is Result.Success && isCurrent(requestStudent)) _dashboardState.update {
                it.copy(loading = false, noticeCount = r.data.size)
            }
        }
        launch {
            val r = repository.getLeaves()
            if (r is Result.Success && isCurrent(requestStudent)) _dashboardState.update {
                it.copy(loading = false, leaveCount = r.data.size)
            }
        }
        launch {
            // Counts homework for today's date, independent of the date chosen on the diary
            // screen.
            val r = repository.getDiary(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
            if (r is Result.Success && isCurrent(requestStudent)) _dashboardState.update {
                it.copy(loading = false, homeworkCount = r.data.size)
            }
        }
        launch {
            val r = repository.getStudentProfile()
            if (r is Result.Success && isCurrent(requestStudent)) _dashboardState.update {
                it.copy(loading = false, linkedStudent = r.data)
            }
        }
        // The children are the six launches above, because block runs in this job's scope.
        // Example: if only notices succeed, loading turns false and the other counts keep the
        // zeros set by the reset. If all six fail, loading is still true here and the error is
        // set.
        coroutineContext.job.children.toList().joinAll()
        if (isCurrent(requestStudent)) _dashboardState.update {
            if (it.loading) it.copy(loading = false, error = "Couldn't load the dashboard. Tap Refresh to try again.") else it
        }
    }

    /**
     * The month and year are read before the request. The reply is dropped if the student changed
     * or the user moved to another month in the meantime. Example: month 3 is requested, the user
     * steps to 4 before the reply, latest.month is 4, which is not 3, so the reply is discarded.
     */
    fun loadAttendance() = launchLoad("attendance") { requestStudent ->
        val state = _attendanceState.value
        _attendanceState.update { it.copy(loading = true, error = null) }
        val result = repository.getAttendance(state.month, state.year)
        val latest = _attendanceState.value
        if (!isCurrent(requestStudent) || latest.month != state.month || latest.year != state.year) return@launchLoad
        // Any Result other than Success or Error leaves the state unchanged.
        when (result) {
            is Result.Success -> _attendanceState.update {
                it.copy(loading = false, records = result.data.attendance ?: emptyList(),
                    presentDays = result.data.presentDays ?: 0, absentDays = result.data.absentDays ?: 0,
                    error = null)
            }
            is Result.Error -> _attendanceState.update { it.copy(loading = false, error = result.message) }
            else -> {}
        }
    }

    /**
     * Only moves the displayed month. It starts no request, so the caller must call
     * loadAttendance.
     */
    fun showCurrentAttendanceMonth() {
        val cal = Calendar.getInstance()
        _attendanceState.update {
            it.copy(month = cal.get(Calendar.MONTH) + 1, year = cal.get(Calendar.YEAR))
        }
    }

    /**
     * Wraps across years: January with -1 gives 0, which becomes December of the previous year;
     * December with +1 gives 13, which becomes January of the next year.
     */
    fun changeAttendanceMonth(delta: Int) {
        _attendanceState.update { s ->
            var m = s.month + delta; var y = s.year
            if (m > 12) { m = 1; y++ }
            if (m < 1) { m = 12; y-- }
            s.copy(month = m, year = y)
        }
        loadAttendance()
    }

    fun setFeesFilter(dueOnly: Boolean) = _feesState.update { it.copy(showDueOnly = dueOnly) }

    /**
     * Changing the year empties the month selection.
     */
    fun setFeesYear(year: Int) = _feesState.update { it.copy(selectedYear = year, selectedMonths = emptySet()) }

    /**
     * add returns false when the key is already present, so the same call either selects or
     * deselects it.
     */
    fun toggleMonthSelection(monthYear: String) = _feesState.update {
        val s = it.selectedMonths.toMutableSet()
        if (!s.add(monthYear)) s.remove(monthYear)
        it.copy(selectedMonths = s)
    }

    fun clearFeeSelection() = _feesState.update { it.copy(selectedMonths = emptySet()) }

    // ── Online fee payment ─────────────────────────────────────────────

    /** Start an online payment for the currently-selected months. */
    fun startFeePayment() {
        // Keeps only the status entries whose monthYear is selected, and skips any entry that
        // lacks month or year. If nothing is left, the function returns without touching the
        // payment state.
        val fees = _feesState.value
        val months = fees.monthlyStatus
            .filter { it.monthYear != null && fees.selectedMonths.contains(it.monthYear) }
            .mapNotNull { m -> if (m.month != null && m.year != null) MonthRef(m.month, m.year) else null }
        if (months.isEmpty()) return
        viewModelScope.launch {
            _feePaymentState.value = FeePaymentUiState(starting = true)
            when (val r = repository.initFeePayment(months)) {
                is Result.Success -> {
                    // The id is saved before the checkout URL is exposed, so it is already on disk
                    // when the gateway opens.
                    rememberPendingPayment(r.data.tranId)   // survives the app being killed mid-checkout
                    // checkoutUrl is the one-shot value that onCheckoutLaunched clears.
                    // pendingCheckoutUrl stays until confirmFeePayment clears it.
                    _feePaymentState.value = FeePaymentUiState(
                        checkoutUrl = r.data.gatewayUrl, pendingCheckoutUrl = r.data.gatewayUrl,
                        tranId = r.data.tranId)
                }
                is Result.Error -> _feePaymentState.value = FeePaymentUiState(error = r.message)
                else -> {}
            }
        }
    }

    /** The checkout URL has been opened; clear it so it isn't opened again. */
    fun onCheckoutLaunched() = _feePaymentState.update { it.copy(checkoutUrl = null) }

    /**
     * Verify a returned payment by polling the server until it settles or the retries run out;
     * an undecided payment ends as pending.
     */
    fun confirmFeePayment(tranId: String) {
        // Polls after each of the seven backoff delays, then makes one final query. That is 8
        // queries over about 29.5 s of waiting if none is decisive.
        viewModelScope.launch {
            _feePaymentState.update { it.copy(checkoutUrl = null, pendingCheckoutUrl = null, confirming = true) }
            // Poll a few times before declaring "pending".
            var verdict: FeePayResult? = null
            for (d in CONFIRM_BACKOFF_MS) {
                val v = queryPaymentOutcome(tranId)
                // queryPaymentOutcome returns null both for an unsettled status and for a failed
                // request, so either one keeps the loop going.
                if (v != null) { verdict = v; break }   // only a decisive result stops polling
                delay(d)
            }
            if (verdict == null) verdict = queryPaymentOutcome(tranId)
            // PENDING does not clear the stored transaction id, so a later fees visit can check it
            // again.
            finishPayment(verdict ?: FeePayResult.PENDING)
        }
    }

    /**
     * The checkout was dismissed without a result. It can still complete on the gateway side, so
     * ask the server before reporting it as not completed.
     */
    fun abandonCheckout() {
        // The id from the current flow is preferred. Otherwise a stored id is used, but only if it
        // was saved for this student less than an hour ago. With no id at all the result is
        // NOT_COMPLETED and no request is made.
        val tranId = _feePaymentState.value.tranId ?: pendingPaymentTranId()
        if (tranId.isNullOrBlank()) {
            _feePaymentState.value = FeePaymentUiState(result = FeePayResult.NOT_COMPLETED)
            return
        }
        viewModelScope.launch {
            // The state is reset but keeps tranId, so it is still available while confirming.
            _feePaymentState.value = FeePaymentUiState(confirming = true, tranId = tranId)
            // Check now; if still undecided, give the server a moment and check once more.
            var verdict = queryPaymentOutcome(tranId)
            // Two queries 2 s apart. If both are undecided the result is NOT_COMPLETED, which,
            // like PENDING, keeps the stored id.
            if (verdict == null) { delay(2000); verdict = queryPaymentOutcome(tranId) }
            finishPayment(verdict ?: FeePayResult.NOT_COMPLETED)
        }
    }

    /** Ask the server for the payment's settled status (null while it is still uncertain). */
    private suspend fun queryPaymentOutcome(tranId: String): FeePayResult? =
        (repository.feePaymentStatus(tranId) as? Result.Success)?.data?.status?.let {
            // Only these three status strings are decisive. Any other string, a missing status or
            // a non-Success result yields null.
            when (it) { "success" -> FeePayResult.SUCCESS; "failed" -> FeePayResult.FAILED
                "cancelled" -> FeePayResult.CANCELLED; else -> null }
        }

    /**
     * SUCCESS, FAILED and CANCELLED clear the stored id. PENDING and NOT_COMPLETED keep it for a
     * later check. Afterwards the payment state holds only the result.
     */
    private fun finishPayment(result: FeePayResult) {
        if (result != FeePayResult.PENDING && result != FeePayResult.NOT_COMPLETED) clearPendingPayment()
        _feePaymentState.value = FeePaymentUiState(result = result)
        if (result == FeePayResult.SUCCESS) {
            _feesState.update { it.copy(selectedMonths = emptySet()) }
            // The result is now set, so the checkPendingPayment call inside loadFees returns early
            // and does not query the same payment again.
            loadFees()       // mark newly-paid months
            loadDashboard()  // refresh the dashboard due amount
        }
    }

    /**
     * With the result gone, checkPendingPayment is allowed to run again on the next fees load.
     */
    fun consumeFeePaymentState() { _feePaymentState.value = FeePaymentUiState() }

    // ── Pending-payment durability (survives the app being killed mid-checkout) ──

    private val paymentPrefs = application.getSharedPreferences("fee_payment", 0)

    /**
     * Placed after every state field and paymentPrefs, because a launch on viewModelScope may
     * start running during construction, and reloadAllData uses those fields.
     */
    init {
        // Reset and reload everything whenever the active student changes.
        viewModelScope.launch {
            // distinctUntilChanged stops a repeated emission of the same id from triggering a full
            // reset.
            ActiveStudentIdFlow(tokenManager.accountStore)
                .distinctUntilChanged()
                .collect { id ->
                    _activeChildId.value = id
                    // The id is stored before the reload so that launchLoad captures the new
                    // student.
                    reloadAllData()
                }
        }
    }

    /**
     * A blank or null id saves nothing. When no student is active the student is stored as -1, and
     * the start time is used later for the one-hour limit.
     */
    private fun rememberPendingPayment(tranId: String?) {
        if (tranId.isNullOrBlank()) return
        paymentPrefs.edit().putString(KEY_TRAN_ID, tranId)
            .putInt(KEY_CHILD, _activeChildId.value ?: -1)
            .putLong(KEY_STARTED_AT, System.currentTimeMillis()).apply()
    }

    /**
     * Removes every key in this preferences file, not only the transaction id.
     */
    private fun clearPendingPayment() = paymentPrefs.edit().clear().apply()

    /** A tran_id started for THIS child within the pending window, if any. */
    private fun pendingPaymentTranId(): String? {
        // Example: an id saved 61 minutes ago is 3,660,000 ms old, which is more than 3,600,000,
        // so it is wiped and null is returned. A missing start time reads as 0, which also counts
        // as expired.
        val tran = paymentPrefs.getString(KEY_TRAN_ID, null) ?: return null
        if (System.currentTimeMillis() - paymentPrefs.getLong(KEY_STARTED_AT, 0) > PENDING_PAYMENT_TTL_MS) {
            clearPendingPayment()   // older than the 1-hour window → abandoned
            return null
        }
        // An id saved for a different student is not wiped, so switching back to that student
        // within the hour can still find it.
        if (paymentPrefs.getInt(KEY_CHILD, -1) != (_activeChildId.value ?: -1)) return null
        return tran
    }

    /**
     * Resume checking a payment the app lost track of (killed mid-checkout). Runs only when no
     * payment flow is currently in progress.
     */
    private fun checkPendingPayment() {
        // Does nothing while starting, confirming, while a checkout URL waits to be opened, or
        // while a result has not yet been consumed.
        val current = _feePaymentState.value
        if (current.starting || current.confirming || current.checkoutUrl != null || current.result != null) return
        val tranId = pendingPaymentTranId() ?: return
        viewModelScope.launch {
            // SUCCESS goes through finishPayment, which shows the result and reloads. FAILED and
            // CANCELLED only clear the stored id and show nothing. An undecided status or a failed
            // request keeps the id.
            when (queryPaymentOutcome(tranId)) {
                FeePayResult.SUCCESS -> finishPayment(FeePayResult.SUCCESS)
                FeePayResult.FAILED, FeePayResult.CANCELLED -> clearPendingPayment()
                else -> {}   // still open on the gateway — keep waiting
            }
        }
    }

    fun loadFees() {
        checkPendingPayment()   // independent of the fee list below — runs every visit
        launchLoad("fees") { requestStudent ->
            _feesState.update { it.copy(loading = true, error = null) }
            val result = repository.getFeesResponse()
            if (!isCurrent(requestStudent)) return@launchLoad
            when (result) {
                is Result.Success -> {
                    val resp = result.data
                    val months = resp.monthlyStatus ?: emptyList()
                    // Any selected month that is no longer payable is dropped. Example: with {A,
                    // B} selected and B now not payable, the selection becomes {A}.
                    val known = months.filter { it.isPayable }.mapNotNull { it.monthYear }.toSet()
                    _feesState.update {
                        it.copy(loading = false, payments = resp.payments ?: emptyList(),
                            totalPaid = resp.totalPaid ?: 0.0, totalDue = resp.totalDue ?: 0.0,
                            monthlyStatus = months,
                            selectedYear = FeesUiState.currentYear(),
                            selectedMonths = it.selectedMonths.intersect(known),
                            error = null)
                    }
                }
                is Result.Error -> _feesState.update { it.copy(loading = false, error = result.message) }
                else -> {}
            }
        }
    }

    /**
     * Follows the shared pattern: show loading, make the request, drop the reply if the student
     * changed, then apply the data or the error.
     */
    fun loadLeaves() = launchLoad("leaves") { requestStudent ->
        _leaveState.update { it.copy(loading = true, error = null) }
        val result = repository.getLeaves()
        if (!isCurrent(requestStudent)) return@launchLoad
        when (result) {
            is Result.Success -> _leaveState.update { it.copy(loading = false, leaves = result.data, error = null) }
            is Result.Error -> _leaveState.update { it.copy(loading = false, error = result.message) }
            else -> {}
        }
    }

    /**
     * The cached student is shown first with loading off, then the server copy replaces it. On an
     * error the cached student stays on screen next to the message.
     */
    fun loadProfile() = launchLoad("profile") { requestStudent ->
        _profileState.update { it.copy(loading = true, error = null) }
        // Prefill from cache for instant display
        val cached = tokenManager.student.first()
        // With no cached student, loading stays on until the server answers.
        if (cached != null && isCurrent(requestStudent)) _profileState.update { it.copy(loading = false, student = cached) }
        // Then refresh from the server
        when (val result = repository.getStudentProfile()) {
            is Result.Success -> if (isCurrent(requestStudent)) _profileState.update { it.copy(loading = false, student = result.data, error = null) }
            is Result.Error -> if (isCurrent(requestStudent)) _profileState.update { it.copy(loading = false, error = result.message) }
            else -> {}
        }
    }

    /** Results / Report Card (student) — fetch for the active child + selected year. */
    fun loadResults() = launchLoad("results") { requestStudent ->
        val year = _resultsState.value.year
        // The year is read before the request, and the reply is dropped if the year changed while
        // it was in flight.
        _resultsState.update { it.copy(loading = true, error = null) }
        val r = repository.getResults(year)
        if (!isCurrent(requestStudent) || _resultsState.value.year != year) return@launchLoad
        when (r) {
            is Result.Success -> _resultsState.update { it.copy(loading = false, results = r.data.results, termResults = r.data.termResults) }
            is Result.Error -> _resultsState.update { it.copy(loading = false, error = r.message) }
            else -> {}
        }
    }

    /**
     * Clears the old year's lists at once so they are not shown under the new year. The year has
     * no bounds.
     */
    fun changeResultsYear(delta: Int) {
        _resultsState.update { it.copy(year = it.year + delta, results = emptyList(), termResults = emptyList()) }
        loadResults()
    }

    /**
     * Follows the same drop-if-student-changed pattern as leaves.
     */
    fun loadNotices() = launchLoad("notices") { requestStudent ->
        _noticeState.update { it.copy(loading = true, error = null) }
        val result = repository.getNotices()
        if (!isCurrent(requestStudent)) return@launchLoad
        when (result) {
            is Result.Success -> _noticeState.update { it.copy(loading = false, notices = result.data) }
            is Result.Error -> _noticeState.update { it.copy(loading = false, error = result.message) }
            else -> {}
        }
    }

    /**
     * Passes the call straight to the repository and changes no screen state.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String): Result<String> =
        repository.changePassword(currentPassword, newPassword)

    /** Upload an avatar. On success it refreshes the profile/dashboard — but only if the student
     *  has NOT been switched while the upload was in flight, so the result can never be applied to
     *  the wrong student. */
    suspend fun uploadPhoto(photoUri: Uri, context: Context): Result<String> {
        val requestStudent = _activeChildId.value
        val result = repository.uploadPhoto(photoUri, context)
        if (result is Result.Success) {
            val profileResult = repository.getStudentProfile()
            if (profileResult is Result.Success && isCurrent(requestStudent)) {
                val fresh = profileResult.data
                _profileState.update { it.copy(loading = false, student = fresh) }
                _dashboardState.update { it.copy(linkedStudent = fresh) }
            }
        }
        // The upload's own result is returned even when the profile refresh fails or is skipped.
        return result
    }

    fun loadDiary() = launchLoad("diary") { requestStudent ->
        val date = _diaryState.value.date
        // The date is read before the request, and the reply is dropped if the date changed
        // meanwhile.
        _diaryState.update { it.copy(loading = true, error = null) }
        val result = repository.getDiary(date)
        if (!isCurrent(requestStudent) || _diaryState.value.date != date) return@launchLoad
        when (result) {
            is Result.Success -> _diaryState.update { it.copy(loading = false, tasks = result.data) }
            is Result.Error -> _diaryState.update { it.copy(loading = false, error = result.message) }
            else -> {}
        }
    }

    fun changeDiaryDate(delta: Int) {
        // Parsing and formatting use the same pattern as the stored date, with Locale.US so the
        // digits do not depend on the device language.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val cal = Calendar.getInstance()
        // If the stored date cannot be parsed, the step starts from today.
        cal.time = sdf.parse(_diaryState.value.date) ?: Date()
        // Calendar.add rolls over months and years, so the 1st of March with -1 becomes the last
        // day of February.
        cal.add(Calendar.DAY_OF_MONTH, delta)
        _diaryState.update { it.copy(date = sdf.format(cal.time)) }
        loadDiary()
    }

    /** Transport — the student's pickup point and stop, transport phone, drivers and ETA. */
    fun loadTransport() = launchLoad("transport") { requestStudent ->
        _transportState.update { it.copy(loading = true, error = null) }
        // firstLoad turns false after either a success or an error, but not when the reply is
        // dropped because the student changed.
        val result = repository.getTransportDriverLocation()
        if (!isCurrent(requestStudent)) return@launchLoad
        when (result) {
            is Result.Success -> _transportState.update {
                it.copy(loading = false, transportPhone = result.data.transportPhone, myPickup = result.data.myPickup,
                    myStop = result.data.myStop, etaMinutes = result.data.etaMinutes, drivers = result.data.driverList,
                    error = null, firstLoad = false)
            }
            is Result.Error -> _transportState.update {
                it.copy(loading = false, error = result.message, firstLoad = false)
            }
            else -> {}
        }
    }

    /**
     * The seven backoff delays add up to 29,500 ms. The three keys are the preference entries that
     * rememberPendingPayment writes and pendingPaymentTranId reads, so renaming one makes any id
     * already saved unreadable.
     */
    private companion object {
        // Common staggered retry delays (ms) for confirming an as-yet-unsettled payment
        val CONFIRM_BACKOFF_MS = longArrayOf(1500, 2000, 3000, 4000, 5000, 6000, 8000)
        const val PENDING_PAYMENT_TTL_MS = 60 * 60 * 1000L   // older than 1 hour = abandoned
        const val KEY_TRAN_ID = "tran_id"
        const val KEY_CHILD = "student_db_id"
        const val KEY_STARTED_AT = "started_at"
    }
}
