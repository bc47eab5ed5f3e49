/*
 * Exception carrying an HTTP status, message and optional parsed response body.
 */
package com.renvoro.app

import org.json.JSONObject

class ApiError(val status: Int, message: String, val payload: JSONObject? = null) : Exception(message)
