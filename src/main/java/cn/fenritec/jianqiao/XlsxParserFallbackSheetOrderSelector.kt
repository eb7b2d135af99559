/*
 * Orders fallback sheet entries by the number XlsxParser extracts from each name.
 */
package cn.fenritec.jianqiao

internal val FALLBACK_SHEET_ORDER_SELECTOR: (Map.Entry<String, ByteArray>) -> Int = { entry ->
    XlsxParser.extractSheetOrderNumber(entry.key)
}
