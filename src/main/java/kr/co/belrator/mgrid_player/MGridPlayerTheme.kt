package kr.co.belrator.mgrid_player

import org.json.JSONObject

/**
 * 플레이어 셸의 **선택적** 색 덮어쓰기.
 *
 * 기본은 all-null. null 필드는 기본 색을 유지하고, 채운 필드만
 * override JSON으로 나간다.
 */
data class MGridPlayerTheme @JvmOverloads constructor(
    /** 강조 색. */
    val accentColor: Int? = null,
    /** 아이콘/전경 색. */
    val iconColor: Int? = null,
    /** 시크바 버퍼 진행색. */
    val bufferedColor: Int? = null,
    /** 시크바 트랙 색. */
    val trackColor: Int? = null,
    /** 메뉴 배경 색. */
    val menuColor: Int? = null,
    /** 선택 채움 색. */
    val highlightColor: Int? = null,
    /** `highlightColor` 채움 위 전경 색. */
    val onHighlightColor: Int? = null,
) {
    /** 채운 색만 담은 override JSON. */
    internal fun toJson(): String {
        // With every field null the result is "{}", so the player keeps all its default colors.
        val obj = JSONObject()
        // Negative Int colors still format as eight hex digits, e.g. 0x80FF0000 gives "#80FF0000".
        accentColor?.let { obj.put("accent", hex(it)) }
        iconColor?.let { obj.put("icon", hex(it)) }
        bufferedColor?.let { obj.put("buffered", hex(it)) }
        trackColor?.let { obj.put("track", hex(it)) }
        menuColor?.let { obj.put("menu", hex(it)) }
        highlightColor?.let { obj.put("highlight", hex(it)) }
        onHighlightColor?.let { obj.put("onHighlight", hex(it)) }
        return obj.toString()
    }

    // 알파 보존 AARRGGBB.
    private fun hex(argb: Int): String = String.format("#%08X", argb)
}
