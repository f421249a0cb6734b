/*
 * Turns 16-bit PCM samples into JSON; by default the two-argument form ignores its flag.
 */
package care;

import org.json.JSONObject;

public interface Analyzer extends AutoCloseable {
    default JSONObject analyze(short[] pcm, boolean mixed) throws Exception {
        return analyze(pcm);
    }

    JSONObject analyze(short[] pcm) throws Exception;

    @Override
    void close();
}
