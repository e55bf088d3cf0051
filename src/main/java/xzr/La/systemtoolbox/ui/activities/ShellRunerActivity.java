/*
 * Runs commands in a root shell and shows what it prints in a text view. startShell launches "su"
 * and starts two reader threads. One thread adds stdout lines marked "[M]" and the other adds
 * stderr lines marked "[E]". Then startShell writes the script path or command taken from the
 * intent, followed by exit. When stdout ends, the output reader waits for the error reader, adds
 * the done message and destroys the process. If the shell cannot be started, a root error message
 * is shown instead.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.ResourceHelper;

public class ShellRunerActivity extends Activity
{
    /**
     * Set once in startShell and read by the output reader thread, which destroys it after stdout
     * ends.
     */
    Process shellProcess;
    TextView outputView;
    BufferedReader stdoutReader;
    BufferedReader stderrReader;
    OutputStreamWriter stdinWriter;
    /**
     * Kept as a field so the output reader can join it, which puts every "[E]" line before the
     * done message.
     */
    Thread errorReader;
    @SuppressLint("SetTextI18n")
    void appendOutput(final String text)
    {
        // Both reader threads call this, so the view is only touched on the UI thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Each call rebuilds the whole text with a leading newline, so even the first
                // shell line sits below whatever the view already held.
                outputView.setText(outputView.getText() + "\n" + text);
            }
        });
    }
    class OutputStreamReader extends Thread
    {
        public void run()
        {
            String line;
            try
            {
                while (true)
                {
                    line = stdoutReader.readLine();
                    if (line != null)
                    {
                        appendOutput("[M]" + line);
                    }
                    else
                    {
                        // The end of stdout is reported by throwing an exception that carries the
                        // done text, so the catch below handles both normal completion and read
                        // failures; a failed read shows its own message instead.
                        throw new Exception(ResourceHelper.getStringResource(ShellRunerActivity.this, R.string.done));
                    }
                }
            }
            catch (Exception er)
            {
                // The error lines are read to their end before destroy closes the shell's streams.
                try { errorReader.join(); } catch (InterruptedException ignored) {}
                appendOutput(er.getMessage());
                shellProcess.destroy();
            }
        }
    }
    class ErrorStreamReader extends Thread
    {
        public void run()
        {
            String line;
            try
            {
                while (true)
                {
                    line = stderrReader.readLine();
                    if (line != null)
                    {
                        appendOutput("[E]" + line);
                    }
                    else
                    {
                        // End of stderr or a read failure simply ends this thread; the output
                        // reader's join then returns.
                        throw new Exception(ResourceHelper.getStringResource(ShellRunerActivity.this, R.string.done));
                    }
                }
            }
            catch (Exception er) {}
        }
    }
    void startShell()
    {
        try
        {
            // If su cannot be run, exec throws and the catch at the bottom shows the root error;
            // the streams and threads are then never set up.
            shellProcess = Runtime.getRuntime().exec("su");
            stdoutReader = new BufferedReader(new InputStreamReader(shellProcess.getInputStream()));
            stderrReader = new BufferedReader(new InputStreamReader(shellProcess.getErrorStream()));
            // Both readers start before any input is written, so neither output pipe is left
            // undrained while the shell runs.
            errorReader = new ErrorStreamReader();
            errorReader.start();
            OutputStreamReader outputReader = new OutputStreamReader();
            outputReader.start();
            stdinWriter = new OutputStreamWriter(shellProcess.getOutputStream());
            String cmd = null, path = null;
            try
            {
                path = getIntent().getStringExtra("path");
            }
            catch (Exception ignored){}
            try
            {
                cmd = getIntent().getStringExtra("cmd");
            }
            catch (Exception ignored){}
            try
            {
                // When both extras are present, the script line and its exit are written first,
                // and the shell stops at that exit.
                if (path != null)
                {
                    stdinWriter.write("sh " + path + "\n" + "exit" + "\n");
                }
                if (cmd != null)
                {
                    stdinWriter.write(cmd + "\n" + "exit" + "\n");
                }
                // Without the flush the text could stay in the writer's buffer and the shell would
                // not see it.
                stdinWriter.flush();
            }
            catch (Exception ignored){}
        }
        catch (Exception e)
        {
            appendOutput(ResourceHelper.getStringResource(this, R.string.root_error));
        }
    }
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shellrunner);
        outputView = findViewById(R.id.shellrunnert);
        startShell();
    }
    // Closing the shell's input lets it exit once the command ends (at once when none was given);
    // the output reader then destroys it.
    protected void onDestroy()
    {
        // If exec failed, stdinWriter is still null; the resulting exception is swallowed so the
        // activity still finishes destroying.
        try { stdinWriter.close(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
