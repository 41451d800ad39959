/*
 * Part of the debug server stand-in: an application simulating the cores of a target configuration. Short
 * requests run in order on one request thread, long ones (configure, loads, verify) on one task thread.
 */
package com.ti.debug.engine.sim;

import com.ti.ccstudio.system.setup.HardwareDbException;
import com.ti.ccstudio.system.setup.ISystemSetupComponent;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.ccstudio.system.setup.internal.ConfigElementType;
import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.IProgressTask;
import com.ti.debug.engine.dialogs.IBaseDialog;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Application implements IApplication {
    static final String NOT_CONFIGURED = "The application is not configured";
    static final String SIMULATOR = "simulator";

    private final ExecutorService fRequests = worker("Debug server requests");
    private final ExecutorService fTasks = worker("Debug server tasks");
    private final EventSource<IBaseDialog> fDialogs = new EventSource<>();
    private final EventSource<IProgressTask> fTaskStarted = new EventSource<>();
    private volatile Core[] fCores = new Core[0];
    private volatile String fFile;

    /** One thread at a time, ended when idle. */
    private static ExecutorService worker(String name) {
        return new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    void request(Runnable r) {
        fRequests.execute(r);
    }

    void task(Runnable r) {
        fTasks.execute(r);
    }

    ProgressTask startTask(ProgressTask task) {
        fTaskStarted.fire(task);
        return task;
    }

    /** Raises the dialog and waits for its answer; without a client to show it, it is dismissed. */
    int ask(MessageDialog dialog) throws InterruptedException {
        if (!fDialogs.hasListeners())
            dialog.dismiss();
        else
            fDialogs.fire(dialog);
        return dialog.await(Long.MAX_VALUE);
    }

    @Override
    public void configure(String ccxmlPath, IObjectEventListener<InitializationException> listener) {
        fTasks.execute(() -> {
            InitializationException error = null;
            try {
                connect(ccxmlPath);
            } catch (InitializationException e) {
                error = e;
            } catch (InterruptedException e) {
                error = new InitializationException("Configuration interrupted");
            }
            listener.onEvent(error);
        });
    }

    private static ISystemSetupComponent read(String path) throws InitializationException {
        try {
            return SystemSetupWriter.getInstance().getSystemSetupRootComponent(path);
        } catch (HardwareDbException e) {
            throw new InitializationException(e.getMessage());
        }
    }

    private static List<ISystemSetupComponent> children(ISystemSetupComponent c, ConfigElementType type) {
        List<ISystemSetupComponent> list = new ArrayList<>();
        for (ISystemSetupComponent child : c.getChildren())
            if (child.getType() == type)
                list.add(child);
        return list;
    }

    /** @return the first connection without a probe the simulation can reach, or null */
    private static ISystemSetupComponent unreachable(ISystemSetupComponent root) {
        for (ISystemSetupComponent conn : children(root, ConfigElementType.CONNECTION))
            if (!SIMULATOR.equalsIgnoreCase(conn.getAttribute("type")))
                return conn;
        return null;
    }

    private void connect(String path) throws InitializationException, InterruptedException {
        ISystemSetupComponent root = read(path);
        // This stub contacts no probe: a connection of any type other than simulator counts as
        // unreachable, and only stops counting once the re-read file no longer lists it as such.
        // The real server tries to reach the probe of each connection.
        for (ISystemSetupComponent conn; (conn = unreachable(root)) != null;) {
            MessageDialog.TargetError dialog = new MessageDialog.TargetError("Error connecting to the target",
                    String.format("%s (type %s) did not answer: no debug probe is attached to this host.%n"
                            + "Check the probe and its cable, then retry. About debug probes: "
                            + "https://en.wikipedia.org/wiki/JTAG", conn.getName(), conn.getAttribute("type")));
            if (!fDialogs.hasListeners())
                dialog.dismiss();
            else
                fDialogs.fire(dialog);
            int answer;
            while ((answer = dialog.await(1000)) < 0) {
                if (dialog.getAutoRetry() && unreachable(read(path)) == null)
                    dialog.answer(0);
            }
            if (answer != 0)
                throw new InitializationException("Cannot connect to the target: " + conn.getName() + " (type "
                        + conn.getAttribute("type") + ") did not answer");
            root = read(path);
        }
        List<Core> cores = new ArrayList<>();
        for (ISystemSetupComponent conn : children(root, ConfigElementType.CONNECTION))
            for (ISystemSetupComponent board : children(conn, ConfigElementType.BOARD))
                for (ISystemSetupComponent cpu : children(board, ConfigElementType.CPU))
                    cores.add(new Core(this, board.getName() + "/" + cpu.getName(), cpu.getAttribute("type"),
                            cpu.getAttribute("isa")));
        if (cores.isEmpty())
            throw new InitializationException(path + " defines no CPU");
        for (Core c : fCores)
            c.kill();
        fCores = cores.toArray(new Core[0]);
        fFile = path;
    }

    @Override
    public boolean isConfigured() {
        return fFile != null;
    }

    @Override
    public void deConfigure(ISimpleEventListener listener) {
        fTasks.execute(() -> {
            for (Core c : fCores)
                c.kill();
            fCores = new Core[0];
            fFile = null;
            listener.onEvent();
        });
    }

    @Override
    public IDspUser[] getDspUsers() {
        return fCores.clone();
    }

    @Override
    public EventSource<IBaseDialog> onMessageDialog() {
        return fDialogs;
    }

    @Override
    public EventSource<IProgressTask> onProgressTaskStarted() {
        return fTaskStarted;
    }
}
