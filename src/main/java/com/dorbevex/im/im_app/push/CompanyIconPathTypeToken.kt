/*
 * Gson type token for a nullable map from string keys to nullable string values.
 */
package com.dorbevex.im.im_app.push

import com.google.gson.reflect.TypeToken

private class CompanyIconPathTypeToken : TypeToken<Map<String, String?>?>()
