package es.zenmefen.androidiplace.view.custom;

/**
 * Added rows slide in from the right.
 */
public class SlideRightToLeftAnimator extends SlideLeftToRightAnimator {

    public SlideRightToLeftAnimator() {
        from = 1;
    }
}
