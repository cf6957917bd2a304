// Stand-in for the playback library's track configuration.
package media;

public class TrackConfig {
}
