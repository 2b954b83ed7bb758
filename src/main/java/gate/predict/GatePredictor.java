package gate.predict;

import ai.onnxruntime.OnnxMap;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.R;

import app.beacon.GateBeacon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* @class GatePredictor
* @implements GateModelState
* @brief State manager for the onnx gate detection model.
*/
public class GatePredictor implements GateModelState {

    /**
     * Must match the model's input width; predictScore shapes the tensor as 1 x FEATURE_SIZE.
     */
    public static final int FEATURE_SIZE = 31;
    /**
     * Also serves as the minimum buffer size checked by hasEnoughSamples.
     */
    public static final int MAX_SEQUENCE_SIZE = 5;

    public List<GateBeacon> beacons1 = new ArrayList<>();
    public List<GateBeacon> beacons2 = new ArrayList<>();
    public List<GateBeacon> beacons3 = new ArrayList<>();
    public List<GateBeacon> beacons4 = new ArrayList<>();
    public List<GateBeacon> beacons5 = new ArrayList<>();
    public List<GateBeacon> beacons6 = new ArrayList<>();

    public final List<Boolean> detectionHistory = new ArrayList<>();

    public boolean gateOpenFlag = false;

    public OrtSession session = null;
    public final OrtEnvironment environment;
    /**
     * Read once at construction; the plugin context must already be set.
     */
    public final Context context = MibeFenPlugin.getContext();
    public String lastRssiSummary = "";

    /**
     * Keys are lowercase, so lookups must lowercase the manufacturer name.
     */
    public final Map<String, Integer> manufacturerCodes = new HashMap<>();

    /**
     * @brief Creates an ONNX runtime session.
     * @param ortEnvironment The ONNX environment.
     * @return The ONNX runtime session.
     * @throws OrtException if the session cannot be created.
     * @throws IOException if reading the model resource fails.
     */
    public final OrtSession createSession(OrtEnvironment ortEnvironment) throws OrtException, IOException {
        // We need to use the correct resource ID to open the raw resource
        InputStream is = context.getResources().openRawResource(R.raw.pipeline);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int bytesRead;

        // Reads the whole raw model resource into memory because the session is created from a
        // byte array.
        while ((bytesRead = is.read(chunk)) != -1) {
            buffer.write(chunk, 0, bytesRead);
        }

        byte[] modelBytes = buffer.toByteArray();
        // Not reached if a read throws, so the stream stays open on that failure.
        is.close();

        return ortEnvironment.createSession(modelBytes);
    }

    public static GateBeacon lastBeacon(List<GateBeacon> beacons) {

        // Callers must handle the null returned for a missing or empty list.
        if (beacons == null || beacons.size() <= 0) {
            return null;
        }

        return beacons.get(beacons.size() - 1);
    }

    /**
     * @brief Returns a default value if the input is 0.
     * @param value The input value.
     * @return -100 if the input is 0, otherwise the input.
     */
    public final double defaultIfZero(double value) {
        return value == 0 ? -100 : value;
    }
    /**
     * @brief predicts feature scores using an ONNX model.
     * @param featureVector The feature vector.
     * @param session The ONNX session.
     * @param ortEnvironment The ONNX environment.
     * @return the score for class 1 in the output.
     * @throws OrtException if the inference fails.
     */
    public final float predict(float[] featureVector, OrtEnvironment ortEnvironment, OrtSession session) throws OrtException {
        // Uses only the model's first input name.
        String inputName = session.getInputNames().iterator().next();
        FloatBuffer buffer = FloatBuffer.wrap(featureVector);
        OnnxTensor tensor = OnnxTensor.createTensor(ortEnvironment, buffer, new long[]{1L, FEATURE_SIZE});
        Map<String, OnnxTensor> inputMap = new HashMap<>();
        inputMap.put(inputName, tensor);

        // The input tensor and the results hold native memory, released when the try ends.
        try (tensor; OrtSession.Result results = session.run(inputMap)) {
            // Output 1 is taken as a sequence of maps from class label to score; the first map is
            // this single row.
            List<?> outerSequence = (List<?>) results.get(1).getValue();
            OnnxMap innerMap = (OnnxMap) outerSequence.get(0);
            Map<?, ?> logitMap = innerMap.getValue();

            // Key 1L is the class-1 score; unboxing throws if that key is missing.
            return (Float) logitMap.get(1L);
        }
    }

    /**
     * @brief Records a detection event in the detection history, keeping the last 20 events.
     * @param detected Whether the gate was detected.
     */
    public final void recordDetection(boolean detected) {
        // Drops the oldest entry first so the history never holds more than 20 events.
        if (detectionHistory.size() >= 20) {
            detectionHistory.remove(0);
        }
        detectionHistory.add(detected);
    }

    /**
     * @brief Checks that every beacon buffer holds at least the minimum number of samples.
     */
    public final boolean hasEnoughSamples() {
        return beacons2.size() >= MAX_SEQUENCE_SIZE &&
                beacons6.size() >= MAX_SEQUENCE_SIZE &&
                beacons3.size() >= MAX_SEQUENCE_SIZE &&
                beacons5.size() >= MAX_SEQUENCE_SIZE &&
                beacons4.size() >= MAX_SEQUENCE_SIZE &&
                beacons1.size() >= MAX_SEQUENCE_SIZE;
    }

    /**
     * @brief Initializes the gate predictor.
     * @throws RuntimeException if the model session cannot be created.
     */
    public GatePredictor() {
        // Indices 0 to 5 are fixed positions the rest of the predictor depends on, so they must
        // not be reordered.
        manufacturerCodes.put("samsung".toLowerCase(), 0);
        manufacturerCodes.put("motorola".toLowerCase(), 1);
        manufacturerCodes.put("HMD Global".toLowerCase(), 2);
        manufacturerCodes.put("Google".toLowerCase(), 3);
        manufacturerCodes.put("Sony".toLowerCase(), 4);
        manufacturerCodes.put("Nothing".toLowerCase(), 5);

        this.environment = OrtEnvironment.getEnvironment();

        try {
            this.session = createSession(environment);
        } catch (OrtException | IOException e) {
            // Wraps model loading failures so a predictor cannot exist without a session.
            throw new RuntimeException(e);
        }
    }
}
