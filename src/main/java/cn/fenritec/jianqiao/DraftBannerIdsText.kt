/*
 * Function object turning a choice option into its bare id, without the label.
 */
package cn.fenritec.jianqiao

private object DraftBannerIdsText : (ChatChoiceHelper.ChoiceOption) -> CharSequence {
    override fun invoke(it: ChatChoiceHelper.ChoiceOption): CharSequence = it.id
}
