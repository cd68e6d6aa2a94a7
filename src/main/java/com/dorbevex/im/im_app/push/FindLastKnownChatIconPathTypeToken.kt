/*
 * Gson type token for a non-null map from string keys to nullable strings.
 */
package com.dorbevex.im.im_app.push

import com.google.gson.reflect.TypeToken

private class FindLastKnownChatIconPathTypeToken : TypeToken<Map<String, String?>>()
