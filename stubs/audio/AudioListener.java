// Stand-in for the playback library's release listener.
package audio;

public interface AudioListener {
    void onReleased(media.TrackConfig config);
}
