/*
 * Maps each regex mention match to display text, using capture group 1 as the user id.
 */
package com.dorbevex.im.im_app.push

import app.media3.Localizer

private class MentionReplacer(private val atUsers: Map<String, String>) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val uid = m.groupValues[1]
        if (uid == "0") return "@${Localizer.localize("3b1b734ca2bd2af8fea81fe4b7376280")}"
        val nickname = atUsers[uid]
        // An unknown id or an empty nickname keeps the original matched text unchanged.
        if (nickname.isNullOrEmpty()) return m.value
        return "@$nickname"
    }

}
