// Stand-in for the K4L video trimmer's listener (see K4LVideoTrimmer.java).
package life.knowledge4.videotrimmer.interfaces;

public interface OnK4LVideoListener {
    void onVideoPrepared();
}
