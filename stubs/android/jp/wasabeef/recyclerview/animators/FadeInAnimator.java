// Stand-in for recyclerview-animators' FadeInAnimator (the served 1.x breaks on recyclerview 28):
// the default item animator, whose adds and removes fade.
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

public class FadeInAnimator extends DefaultItemAnimator {
}
