/*
 * Orders choice draft entries by ascending blockIndex, ignoring every other field.
 */
package cn.fenritec.jianqiao

private class ActiveChoiceDraftOrderedEntriesComparator :
    Comparator<ChatChoiceHelper.ChoiceDraftEntry> {
    override fun compare(o1: ChatChoiceHelper.ChoiceDraftEntry, o2: ChatChoiceHelper.ChoiceDraftEntry): Int =
        o1.blockIndex.compareTo(o2.blockIndex)
}
