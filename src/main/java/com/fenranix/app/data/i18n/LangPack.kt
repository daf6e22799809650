/*
 * One language pack: its code, name and map from key to text.
 */
package com.fenranix.app.data.i18n

data class LangPack(val code: String, val name: String, val strings: Map<String, String>)
