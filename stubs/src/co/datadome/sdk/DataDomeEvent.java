// Stand-in for DataDome's co.datadome.sdk.DataDomeEvent: an app event passed to the SDK's bot
// detection.
package co.datadome.sdk;

public class DataDomeEvent {
    public final String name;

    public DataDomeEvent(String name) {
        this.name = name;
    }
}
