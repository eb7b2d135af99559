/*
 * Turns a choice option into its id alone, with no label or formatting.
 */
package cn.fenritec.jianqiao

private object DraftBannerPickedIds : (ChatChoiceHelper.ChoiceOption) -> CharSequence {
    override fun invoke(it: ChatChoiceHelper.ChoiceOption): CharSequence = it.id
}
