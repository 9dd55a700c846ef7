package com.ixtefen.test.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.log.FileLogger;
import com.ixtefen.sdk.android.log.Logger;
import com.ixtefen.sdk.android.model.LogMessage;
import com.ixtefen.sdk.android.security.TextFileFactory;
import com.ixtefen.test.BridgeTest;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

public class FileLoggingTest extends BridgeTest {

    /** With debug logging on, log lines go to the day's (encrypted) file under a system header. */
    @Test
    public void debugLinesAreWrittenToTheDaysFile() throws Exception {
        newProcessFileLogger();
        SdkUnity.enableNativeDebugLog();
        String mark = UUID.randomUUID().toString();
        Logger.i("file line " + mark);

        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String text = "";
        long end = System.currentTimeMillis() + 5_000;
        while (!text.contains(mark) && System.currentTimeMillis() < end) {
            host.settle(100);
            List<File> files = new FileLogger().getLogFiles();
            text = files.size() == 1 ? read(files.get(0)) : "";
            if (files.size() == 1) assertTrue(files.get(0).getName(), files.get(0).getName().startsWith(day));
        }
        assertTrue(text, text.contains("INFO") && text.contains("file line " + mark));
        assertEquals(0, text.indexOf("MSDK version: "));
    }

    /** With sensitive logging hidden, a dotted token (a JSON web token) is masked whole. */
    @Test
    public void hiddenLogsMaskDottedTokensWhole() {
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setHideSensitiveLog(true).build());
        LogMessage line = new LogMessage("sent token=eyJhbGc.eyJzdWIi.c2ln to the server", LogMessage.Severity.INFO, -1, "");
        assertEquals("sent token=****** to the server", line.getMessage());
    }

    /**
     * Logger makes its file logger once per process, for the app of that moment; the tests start
     * the game anew in one JVM, so this start gets a new one, as a new process would.
     */
    private static void newProcessFileLogger() throws ReflectiveOperationException {
        Field delegate = Logger.class.getDeclaredField("fileLogger$delegate");
        delegate.setAccessible(true);
        Object lazy = delegate.get(null);
        Field value = lazy.getClass().getDeclaredField("_value");
        Field initializer = lazy.getClass().getDeclaredField("initializer");
        value.setAccessible(true);
        initializer.setAccessible(true);
        initializer.set(lazy, (kotlin.jvm.functions.Function0<Object>) FileLogger::new);
        value.set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null));
    }

    private static String read(File file) throws InterruptedException {
        return (String) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> TextFileFactory.INSTANCE.createTextFile(file, true).readTextAsync(continuation));
    }
}
