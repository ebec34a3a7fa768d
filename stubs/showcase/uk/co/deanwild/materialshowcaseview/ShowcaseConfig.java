// Stand-in for the tutorial-overlay library uk.co.deanwild.materialshowcaseview (ShowcaseConfig):
// own minimal code with only what the app calls.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    long delay = 0;

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
