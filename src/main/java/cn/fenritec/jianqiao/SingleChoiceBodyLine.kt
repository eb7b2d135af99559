/*
 * Formats one option as a list line; for example, id A with label Yes gives "- A. Yes".
 */
package cn.fenritec.jianqiao

private object SingleChoiceBodyLine : (ChatChoiceHelper.ChoiceOption) -> CharSequence {
    override fun invoke(it: ChatChoiceHelper.ChoiceOption): CharSequence = "- ${it.id}. ${it.label}"
}
