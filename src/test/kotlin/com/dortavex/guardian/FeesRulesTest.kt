/*
 * Checks the fee rules on FeesUiState and MonthlyFeeStatus as plain values, with no activity
 * involved. It covers which months add to a selection and how the card charge is cut, how a
 * month's due is worked out and when it can be paid, and which years and payments the year filter
 * gives.
 */
package com.dortavex.guardian

import com.dortavex.guardian.data.model.MonthlyFeeStatus
import com.dortavex.guardian.data.model.MonthlyPayment
import com.dortavex.guardian.data.model.PaymentRecord
import com.dortavex.guardian.viewmodel.FeesUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class FeesRulesTest {
    /**
     * Builds a month from only the key, status and amounts a case needs; every other field is
     * null, so each result comes from these arguments alone.
     */
    private fun m(key: String?, status: String? = "due", total: Double? = null, disc: Double? = null, paid: Double? = null,
                  due: Double? = null, nested: MonthlyPayment? = null) =
        MonthlyFeeStatus("M", 2026, key, status, nested, null, null, total, disc, paid, due)
    private fun p(year: Int?, paid: Double?, amount: Double? = null) =
        PaymentRecord(null, amount, paid, null, null, year, null, null, null, null, null)

    @Test
    fun selectionSumsDuesAndTruncatesTheCharge() {
        // Only A and B count toward the subtotal. X matches no month, the null-keyed month cannot
        // be selected, and C is not ticked. B has no due, so its due falls back to 1000 − 999 = 1,
        // and 1000 + 1 = 1001.
        val s = FeesUiState(monthlyStatus = listOf(m("A", due = 1000.0), m("B", total = 1000.0, paid = 999.0), m(null, due = 50.0), m("C", due = 7.0)),
            selectedMonths = setOf("A", "B", "X"))
        assertEquals(1001.0, s.selectedSubtotal, 0.0)
        // 1001 at 2.5% is 25.025, and the charge keeps 25.02: it is cut at cents, not rounded up
        // to 25.03.
        assertEquals(25.02, s.selectedCharge, 0.0)
        assertEquals(1026.02, s.selectedTotal, 1e-9)
    }

    @Test
    fun monthDueFallsBackFlooredAndPaidStatusBlocksPaying() {
        // 1000 − 100 − 950 is −50, which the fallback floors at zero.
        assertEquals(0.0, m("A", total = 1000.0, disc = 100.0, paid = 950.0).displayDue, 0.0)
        // The nested payment wins over the flat 9s: 1000 − 100 − 500 = 400, whereas the flat
        // fields would give 0.
        assertEquals(400.0, m("A", total = 9.0, disc = 9.0, paid = 9.0, nested = MonthlyPayment(1, 1000.0, 100.0, 500.0, null, null)).displayDue, 0.0)
        assertFalse(m("A", status = "Paid", due = 200.0).isPayable)
        assertFalse(m("A", due = 0.0).isPayable)
    }

    @Test
    fun yearsAndPaymentsOfTheChosenYear() {
        val y = FeesUiState.currentYear()
        // The null-year payment belongs to no year. The payment of y − 1 with no paid amount
        // counts by its amount of 300.
        val s = FeesUiState(payments = listOf(p(y - 2, 10.0), p(y - 1, null, 300.0), p(y - 1, 200.0), p(null, 5.0)), selectedYear = y - 1)
        // The current year is listed even with no payments, and years run newest first.
        assertEquals(listOf(y, y - 1, y - 2), s.availableYears)
        assertEquals(2, s.yearPayments.size)
        // 300 from the amount fallback plus 200 paid.
        assertEquals(500.0, s.pastYearPaid, 0.0)
    }
}
