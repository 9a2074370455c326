/*
 * Runs a block and returns its value, or on any Exception returns the error handler's value or
 * null.
 */
package com.fenvodex.bt

fun <T> tryIt(tryIt: () -> T, error: (Exception) -> T): T? {
	return try {
		tryIt()
	} catch (e: Exception) {
		error(e)
	}
}

fun <T> tryIt(tryIt: () -> T): T? {
	return try {
		tryIt()
	} catch (e: Exception) {
		null
	}
}
