/*
 * Wraps repository outcomes as success with data, an error message, or loading.
 */
package com.dortavex.guardian.data.repository

sealed class Result<out T> {
    data class Success<T>(val data: T) : Result<T>()
    data class Error(val message: String) : Result<Nothing>()
    data object Loading : Result<Nothing>()
}
