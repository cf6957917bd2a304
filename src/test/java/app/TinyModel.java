/*
 * Builds the files a Transcriber loads, in a folder the caller gives: JSON settings, a vocabulary,
 * an all-ones window, uniform mel filters, a SQLite word table and two ONNX graphs. The graphs are
 * serialised by hand in protobuf wire format. node, tensor, input and output each return one
 * encoded graph field as an ISO-8859-1 string, graph joins those strings, and model wraps the
 * result with an IR version and an opset. write needs the Android SQLite API, as provided under
 * Robolectric.
 */
package app;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Writes a tiny model folder for the tests: ONNX protobuf bytes by hand, vocabulary a, b and space,
 * and a language model that knows "ab". The encoder packs four masked log-mel frames into a token;
 * the reader scores a token's mean feature: loud audio gives "a", quiet audio "b".
 */
public final class TinyModel {
    public static File write(File dir) throws Exception {
        // The decoder subfolder must exist before the policy file and the database are written
        // into it.
        new File(dir, "decoder").mkdirs();
        // The hash strings c and l equal the policy file's checkpoint_sha256 and
        // language_model_sha256. 480000 window samples at 16000 Hz make 30 seconds.
        Files.writeString(new File(dir, "mobile.json").toPath(), "{\"schemaVersion\":1,\"runtimeId\":\"egr2-onnx-v1\","
                + "\"encoderFrames\":2999,\"sampleRate\":16000,\"featureSize\":128,\"windowSamples\":480000,\"contextTokens\":96,"
                + "\"samplesPerToken\":640,\"inputFeatureTimeScale\":1.0,\"checkpointSha256\":\"c\",\"sourceArpaSha256\":\"l\"}");
        Files.writeString(new File(dir, "vocab.json").toPath(), "[\"<blank>\",\"<unk>\",\"a\",\"b\",\" \"]");
        Files.writeString(new File(dir, "decoder/decoder_policy.json").toPath(), "{\"enabled\":true,\"checkpoint_sha256\":\"c\","
                + "\"language_model_sha256\":\"l\",\"selected_only_on_validation\":true,\"test_used_for_selection\":false,"
                + "\"alpha\":0.5,\"beta\":1.0}");
        // Writes 320 little-endian float32 ones, so windowing leaves each frame unchanged.
        ByteBuffer window = ByteBuffer.allocate(320 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 320; i++) {
            window.putFloat(1f);
        }
        Files.write(new File(dir, "window.f32").toPath(), window.array());
        // All 257 × 128 float64 entries are 1/257, so the layout does not matter: each of the 128
        // features weights every one of the 257 bins equally.
        ByteBuffer filters = ByteBuffer.allocate(257 * 128 * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 257 * 128; i++) {
            filters.putDouble(1.0 / 257);
        }
        Files.write(new File(dir, "mel_filters.f64").toPath(), filters.array());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "decoder/language_model.sqlite"), null);
        // The grams table stays empty, so only single words have entries. Each word gets p -1.0
        // and bow 0.0, with ids starting at 1.
        db.execSQL("CREATE TABLE words (id INTEGER, word TEXT, p REAL, bow REAL)");
        db.execSQL("CREATE TABLE grams (a INTEGER, b INTEGER, c INTEGER, p REAL, bow REAL)");
        String[] words = {"<s>", "</s>", "<unk>", "ab", "ba"};
        for (int i = 0; i < words.length; i++) {
            db.execSQL("INSERT INTO words VALUES (?, ?, ?, ?)", new Object[]{i + 1, words[i], -1.0, 0.0});
        }
        db.close();
        // The 2999-frame mask is reshaped to [1,2999,1] and multiplies the features. One padded
        // frame makes 3000 frames, and reshaping into 750 tokens gives 3000 / 750 = 4 frames of
        // 128 features, 512 values per token.
        byte[] encoder = graph(
                node("Reshape", "mask", "maskShape", "frameMask") + node("Mul", "features", "frameMask", "masked")
                        + node("Pad", "masked", "pads", "padded") + node("Reshape", "padded", "tokenShape", "encoded"),
                longs("maskShape", 1, 2999, 1) + longs("pads", 0, 0, 0, 0, 1, 0) + longs("tokenShape", 1, 750, 512),
                input("features", 1, 1, 2999, 128) + input("mask", 1, 1, 2999), output("encoded", 1, 1, 750, 512));
        // Column 2 (a) gets +1/512 and column 3 (b) gets −1/512 in every row, so a token with mean
        // feature m scores m for a and −m for b.
        float[] weights = new float[512 * 5];
        for (int d = 0; d < 512; d++) {
            weights[d * 5 + 2] = 1f / 512;
            weights[d * 5 + 3] = -1f / 512;
        }
        // With the biases, the logits are blank 0, unk −100, a m+4, b −m−4 and space −100. a wins
        // when m > −4 and b wins when m < −4. Blank never beats both, because the a and b logits
        // sum to zero.
        byte[] reader = graph(
                node("MatMul", "encoded", "weights", "scores") + node("Add", "scores", "bias", "logits"),
                floats("weights", weights, 512, 5) + floats("bias", new float[]{0f, -100f, 4f, -4f, -100f}, 5),
                input("encoded", 1, 1, -1, 512) + input("lengths", 7, 1), output("logits", 1, 1, -1, 5));
        Files.write(new File(dir, "encoder.onnx").toPath(), model(encoder));
        Files.write(new File(dir, "reader.onnx").toPath(), model(reader));
        return dir;
    }

    /**
     * Every argument but the last is written as a NodeProto input (field 1), and the last as its
     * single output (field 2). The op_type (field 4) follows, and the node is returned as graph
     * field 1.
     */
    static String node(String op, String... io) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < io.length - 1; i++) {
            field(out, 1, io[i].getBytes());
        }
        field(out, 2, io[io.length - 1].getBytes());
        field(out, 4, op.getBytes());
        return wrap(1, out.toByteArray());
    }

    /**
     * Encodes int64 values as a one-dimensional tensor of data type 7 (INT64) with length
     * values.length.
     */
    static String longs(String name, long... values) {
        ByteBuffer data = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (long value : values) {
            data.putLong(value);
        }
        return tensor(name, 7, data.array(), values.length);
    }

    /**
     * Data type 1 is FLOAT. dims gives the shape separately from the data.
     */
    static String floats(String name, float[] values, long... dims) {
        ByteBuffer data = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            data.putFloat(value);
        }
        return tensor(name, 1, data.array(), dims);
    }

    /**
     * Fields follow TensorProto: dims (1) as varints, data_type (2), name (8) and raw_data (9).
     * The tensor is returned as graph initializer field 5.
     */
    static String tensor(String name, int type, byte[] raw, long... dims) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long dim : dims) {
            varintField(out, 1, dim);
        }
        varintField(out, 2, type);
        field(out, 8, name.getBytes());
        field(out, 9, raw);
        return wrap(5, out.toByteArray());
    }

    static String input(String name, int type, long... dims) {
        // Graph inputs are field 11 and outputs field 12, and both are ValueInfoProto.
        return wrap(11, valueInfo(name, type, dims));
    }

    static String output(String name, int type, long... dims) {
        return wrap(12, valueInfo(name, type, dims));
    }

    // A dimension of -1 is left free.
    static byte[] valueInfo(String name, int type, long... dims) {
        ByteArrayOutputStream shape = new ByteArrayOutputStream();
        for (long dim : dims) {
            ByteArrayOutputStream dimension = new ByteArrayOutputStream();
            // A free dimension is written as dim_param (field 2) named n, and a fixed one as
            // dim_value (field 1). The nesting is: ValueInfoProto name and type, then TypeProto
            // tensor_type, then elem_type and shape.
            if (dim < 0) {
                field(dimension, 2, "n".getBytes());
            } else {
                varintField(dimension, 1, dim);
            }
            field(shape, 1, dimension.toByteArray());
        }
        ByteArrayOutputStream tensorType = new ByteArrayOutputStream();
        varintField(tensorType, 1, type);
        field(tensorType, 2, shape.toByteArray());
        ByteArrayOutputStream typeProto = new ByteArrayOutputStream();
        field(typeProto, 1, tensorType.toByteArray());
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        field(info, 1, name.getBytes());
        field(info, 2, typeProto.toByteArray());
        return info.toByteArray();
    }

    static byte[] graph(String nodes, String initializers, String inputs, String outputs) {
        // The graph name g (field 2) follows the nodes, since protobuf accepts fields in any
        // order.
        return (nodes + wrap(2, "g".getBytes()) + initializers + inputs + outputs).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    static byte[] model(byte[] graph) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes ir_version 7 (field 1), the graph (field 7) and one opset_import (field 8). The
        // opset has an empty domain, meaning the default ONNX operators, at version 13.
        varintField(out, 1, 7);
        field(out, 7, graph);
        ByteArrayOutputStream opset = new ByteArrayOutputStream();
        field(opset, 1, new byte[0]);
        varintField(opset, 2, 13);
        field(out, 8, opset.toByteArray());
        return out.toByteArray();
    }

    // Fields kept as ISO-8859-1 strings, so that they join with +.
    static String wrap(int number, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        field(out, number, body);
        // ISO-8859-1 maps every byte 0-255 to one char and back, so the later getBytes in graph
        // restores the exact bytes.
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    static void field(ByteArrayOutputStream out, int number, byte[] body) {
        // Wire type 2 (length-delimited) fills the low three bits of the key, so field 1 gives
        // 0x0A and field 11 gives 0x5A.
        varint(out, number << 3 | 2);
        varint(out, body.length);
        out.write(body, 0, body.length);
    }

    static void varintField(ByteArrayOutputStream out, int number, long value) {
        // Wire type 0 (varint) leaves the key as number << 3, so field 2 gives 0x10.
        varint(out, number << 3);
        varint(out, value);
    }

    static void varint(ByteArrayOutputStream out, long value) {
        // Seven bits go out per byte, low bits first, with the high bit set on every byte but the
        // last: 300 becomes 0xAC 0x02. The unsigned shift ends the loop for negative values too,
        // after ten bytes.
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }
}
