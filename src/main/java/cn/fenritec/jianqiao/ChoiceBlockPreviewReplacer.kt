/*
 * Regex replacer that shrinks a matched choice block to a "[选择题]" preview after the group 1
 * prefix, returning the match unchanged when group 3 fails to parse.
 */
package cn.fenritec.jianqiao

private object ChoiceBlockPreviewReplacer : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val prefix = m.groupValues[1]
        val spec = ChatChoiceHelper.parseChoiceJson(m.groupValues[3]) ?: return m.value
        val title =
            if (spec.rawTitle.isNotEmpty()) {
                "[选择题] ${spec.rawTitle}"
            } else {
                "[选择题]"
            }
        return "$prefix $title "
    }
}
