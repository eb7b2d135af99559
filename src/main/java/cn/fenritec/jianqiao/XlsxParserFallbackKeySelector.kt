/*
 * Orders fallback sheet entries by their name, the map key.
 */
package cn.fenritec.jianqiao

internal val FALLBACK_KEY_SELECTOR: (Map.Entry<String, ByteArray>) -> String = { it.key }
