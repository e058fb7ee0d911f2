package cn.velvevik.main;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import cn.velvevik.lib.MdxWriter;

/**
 * The tests' dictionary folder: two small dictionaries that share "apple", and an audio library
 * with apple.spx, written where the app looks for them (BlueDict/Dicts, BlueDict/AudioLib).
 */
public final class TestDicts {
    private TestDicts() {}

    public static File write() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = new File(Environment.getExternalStorageDirectory(), "BlueDict");
        File dicts = new File(root, "Dicts"), audio = new File(root, "AudioLib");
        dicts.mkdirs();
        audio.mkdirs();
        new MdxWriter().add("apple", "<b>apple</b> a round fruit, like a <a href=\"entry://pear\">pear</a>")
                .add("banana", "<b>banana</b> a long yellow fruit")
                .add("pear", "<b>pear</b> grown in an orchard")
                .write(new File(dicts, "fruit.mdx"));
        MdxWriter second = new MdxWriter();
        second.keyComp = 2;
        second.recComp = 2;
        second.add("apple", "<b>Apfel</b> second dictionary").add("peach", "<b>peach</b> soft fruit")
                .write(new File(dicts, "second.mdx"));
        MdxWriter sounds = new MdxWriter();
        sounds.mdd = true;
        try (InputStream in = TestDicts.class.getResourceAsStream("apple.spx")) {
            sounds.add("\\apple.spx", in.readAllBytes());
        }
        sounds.write(new File(audio, "sound.mdd"));
        return root;
    }
}
