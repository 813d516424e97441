package com.dortavex.guardian.viewmodel

/** Outcome of a fee payment attempt. */
enum class FeePayResult { SUCCESS, FAILED, CANCELLED, PENDING, NOT_COMPLETED }
