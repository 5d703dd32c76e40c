/*
 * Hosts a browser-based webview inside an Eclipse view, backed by a local server process that the
 * view starts and later stops. On creation it reads two instance preferences, registers a
 * JavaScript-callable bridge and injects an adapter script on page loads, resolves the server
 * executable, starts it with a free port and the project path, then polls that port off the UI
 * thread before pointing the browser at the server's index page. Messages from the page reach
 * WebviewBridgeFunction, which answers a ready handshake with the project path and turns OPEN_FILE
 * requests into editor navigation. Messages back to the page go through postMessageToWebview, and
 * disposing the view destroys the server process.
 */
package com.eldefen.cppdepend.views;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.service.prefs.Preferences;

/**
 * The fields browser, serverProcess and activePort are set in createPartControl and read later by
 * the bridge, the polling thread, postMessageToWebview and dispose, so most of the view's state is
 * fixed once at creation.
 */
public class CppDependView extends ViewPart {

    public static final String ID = "com.eldefen.cppdepend.views.CppDependView";

    /**
     * Stays null until createPartControl runs, which is why setFocus and postMessageToWebview
     * check it before use.
     */
    private Browser browser;
    private Process serverProcess;
    /**
     * Holds zero until a port is chosen; the readiness thread reads it both for polling and for
     * building the navigation URL.
     */
    private int activePort;
    
    // Cached preference values
    private String serverPathSetting = "";
    /**
     * Both settings default to empty strings and are trimmed on load; projectPathSetting is also
     * sent to the page on the ready handshake.
     */
    private String projectPathSetting = "";

    /**
     * Initializes SWT Browser Widget, loads preference settings and starts the backend server.
     */
    @Override
    public void createPartControl(Composite parent) {
        // Enable the remote debugging port of the Edge browser only when Eclipse runs with -debug
        if (Platform.inDebugMode()) {
            // Set before the Browser below is constructed so the extra argument is present when
            // the browser starts.
            System.setProperty("org.eclipse.swt.browser.EdgeArgs", "--remote-debugging-port=9222");
        }
        
        // Preferences are loaded only after the widget exists, but before the executable and
        // project checks that depend on them.
        browser = new Browser(parent, SWT.EDGE);
        
        // Load configuration settings
        loadExtensionSettings();
        
        // --------------------------------------------------------------------
        // SMART INJECTION ADAPTER (Supports both VS Code formats)
        // --------------------------------------------------------------------
        browser.addProgressListener(new ProgressListener() {
            // Created once per listener; both callbacks guard it, so whichever fires first
            // registers the JavaScript function, and SWT keeps a BrowserFunction available on
            // later pages of the same browser.
            private WebviewBridgeFunction activeBridge = null;
            
            @Override
            public void changed(ProgressEvent event) {
                if (activeBridge == null) {
                    activeBridge = new WebviewBridgeFunction(browser, "callEclipseBackendNative");
                }
            }

            @Override
            public void completed(ProgressEvent event) {
                if (activeBridge == null) {
                    activeBridge = new WebviewBridgeFunction(browser, "callEclipseBackendNative");
                }
                
                System.out.println("[Eclipse Adapter] Injecting compatibility layer to match universal main.js...");
                
                // Maps two page calling styles onto one JSON shape {command, data}; for example
                // postMessage({command:'OPEN_FILE', payload:'a.cpp|5'}) becomes
                // callEclipseBackendNative('{"command":"OPEN_FILE","data":"a.cpp|5"}'). payload
                // wins over data, and messages without a command are ignored. Messages posted from
                // Java through postMessageToWebview also pass this listener.
                String adapterScript = 
                    "(function() { " +
                    "  // A: Map Format B: window.parent.sendToVsCode(command, payload)\n" +
                    "   window.sendToVsCode = function(command, payload) { " +
                    "      if (typeof callEclipseBackendNative === 'function') { " +
                    "          callEclipseBackendNative(JSON.stringify({ command: command, data: payload })); " +
                    "      } " +
                    "  };" +
                    "   \n" +
                    "   // B: Map Format A: window.parent.postMessage({ command, payload/data })\n" +
                    "   window.addEventListener('message', function(event) { " +
                    "      const msg = event.data; " +
                    "      if (!msg || !msg.command) return; " +
                    "       " +
                    "      if (typeof callEclipseBackendNative === 'function') { " +
                    "          const payloadValue = msg.payload !== undefined ? msg.payload : msg.data; " +
                    "          callEclipseBackendNative(JSON.stringify({ command: msg.command, data: payloadValue })); " +
                    "      } " +
                    "  });" +
                    "})();";
                
                // completed fires for each page load, so each new page gets the adapter installed
                // again.
                browser.execute(adapterScript);
                System.out.println("[Eclipse Adapter] Injection complete. Listening for main.js events.");
            }
        });
        
        // Resolve server executable path
        String resolvedServerExe = resolveServerExecutable();
        // Null means an error dialog was already shown; the view is left with an empty browser and
        // no server.
        if (resolvedServerExe == null) {
            return;
        }
        
        // Validate project file existence
        if (projectPathSetting == null || projectPathSetting.trim().isEmpty()) {
            // Checked only after the executable resolves, so a missing executable is reported
            // before a missing project setting.
            showErrorMessage("CppDepend Project Path is not configured. Please specify a valid project path (.cdproj/.jdproj) in your extension settings.");
            return;
        }
        
        File projFile = new File(projectPathSetting);
        if (!projFile.exists()) {
            showErrorMessage("The specified project file path does not exist: \"" + projectPathSetting + "\". Please verify your settings configuration.");
            return;
        }
        
        // 1. Find available port
        activePort = getFreePort();
        System.out.println("[CppDepend] Found free port: " + activePort + ". Initializing process fork...");

        // 2. Start server process
        try {
            // The server takes its arguments in this order: executable, port, project path.
            ProcessBuilder pb = new ProcessBuilder(
                resolvedServerExe, 
                String.valueOf(activePort), 
                projectPathSetting
            );
            
            // Output and error are discarded so the child never blocks on a pipe that nothing in
            // this view reads.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            
            serverProcess = pb.start();
        } catch (IOException e) {
            showErrorMessage("Failed to fork background engine process: " + e.getMessage());
            return;
        }

        // 3. Wait for server readiness on a background thread by polling the port
        new Thread(() -> {
            // A budget of 10000 ms polled every 300 ms gives roughly 34 connection attempts, fewer
            // if connects are slow.
            boolean ready = waitForServerReady(activePort, 10000);
            if (ready) {
                // Widgets may only be touched on the UI thread, and by the time this runs the view
                // may have been closed, hence the disposal check.
                Display.getDefault().asyncExec(() -> {
                    if (!browser.isDisposed()) {
                        browser.setUrl("http://127.0.0.1:" + activePort + "/index.html");
                        System.out.println("[CppDepend] Server online. Web view port navigated successfully.");
                    }
                });
            } else {
                Display.getDefault().asyncExec(() -> {
                    showErrorMessage("Timeout expired waiting for CppDepend backend initialization on port " + activePort);
                });
            }
        }).start();
    }
    
    /**
     * Extracts user configurations from Eclipse Preferences Node
     */
    private void loadExtensionSettings() {
        // Keys missing from the node return the empty default, which resolveServerExecutable and
        // the project check treat as unset.
        Preferences preferences = InstanceScope.INSTANCE.getNode("com.eldefen.cppdepend");
        this.serverPathSetting = preferences.get("serverPath", "").trim();
        this.projectPathSetting = preferences.get("projectPath", "").trim();
    }

    /**
     * Checks the OS and evaluates target executable names.
     * @return The validated, full absolute path of the executable, or null if checks fail.
     */
    private String resolveServerExecutable() {
        // Windows is detected by "win" appearing anywhere in the lowercased os.name.
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        String resolvedPath = "";
        
        // Fallback: default installation in the user home directory if serverPath is empty
        if (serverPathSetting.isEmpty()) {
            // With no server path, the project extension is ignored and a fixed location under the
            // home directory is used, e.g. <home>/.cppdepend/server/XDependServer.exe on Windows.
            resolvedPath = System.getProperty("user.home") + "/.cppdepend/server/XDependServer" + (isWindows ? ".exe" : "");
        } else {
            // Conditional selection based on Project File extension
            String lowerProj = projectPathSetting.toLowerCase().trim();
            String binaryName = "";
            
            // With a server path set, the extension chooses the binary under libs/, compared
            // case-insensitively; e.g. serverPath /opt/x with project a.JDPROJ on Linux resolves
            // to /opt/x/libs/XDependServerForJava.
            if (lowerProj.endsWith(".cdproj")) {
                binaryName = isWindows ? "XDependServer.exe" : "XDependServer";
                resolvedPath = new File(serverPathSetting, "libs/" + binaryName).getAbsolutePath();
            } else if (lowerProj.endsWith(".jdproj")) {
                binaryName = isWindows ? "XDependServerForJava.exe" : "XDependServerForJava";
                resolvedPath = new File(serverPathSetting, "libs/" + binaryName).getAbsolutePath();
            } else {
                // For any other extension, an existing directory is searched directly, without
                // libs/; otherwise the setting is taken as the executable's own path.
                File testDir = new File(serverPathSetting);
                if (testDir.exists() && testDir.isDirectory()) {
                    binaryName = isWindows ? "XDependServer.exe" : "XDependServer";
                    resolvedPath = new File(testDir, binaryName).getAbsolutePath();
                } else {
                    resolvedPath = serverPathSetting;
                }
            }
        }
        
        File exeFile = new File(resolvedPath);
        // Only existence is checked here; a file that exists but cannot run fails later when
        // pb.start throws IOException.
        if (!exeFile.exists()) {
            showErrorMessage("The CppDepend backend server executable was not found at:\n\"" + resolvedPath + "\"\nPlease check your configurations.");
            return null;
        }
        
        return resolvedPath;
    }

    private int getFreePort() {
        // Port 0 lets the OS pick an ephemeral port; the socket closes on return so the server can
        // bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            // Fixed fallback used only when binding the ephemeral socket fails.
            return 8084;
        }
    }

    private boolean checkServerAlive(int port) {
        // The server counts as alive as soon as it accepts a TCP connection on loopback; the
        // socket is closed immediately.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean waitForServerReady(int port, int timeoutMs) {
        long start = System.currentTimeMillis();
        // Elapsed wall-clock time is compared, so the last attempt can start just before the
        // budget runs out.
        while (System.currentTimeMillis() - start < timeoutMs) {
            if (checkServerAlive(port)) {
                return true;
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                // An interrupt ends the wait as a failure, which the caller reports as a timeout.
                return false;
            }
        }
        return false;
    }

    private void showErrorMessage(String message) {
        // Must run on the UI thread; background callers reach it through asyncExec.
        MessageDialog.openError(
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
            "CppDepend Configuration Alert",
            message
        );
    }

    /**
     * Broadcast arbitrary commands and parameter sets across the SWT Browser boundary.
     */
    public void postMessageToWebview(String command, String pathPayload) {
        // Guards calls made before createPartControl or after the view closes.
        if (browser == null || browser.isDisposed()) {
            System.err.println("[CppDepend] Cannot post message: Browser widget is null or disposed.");
            return;
        }
        
        // Escape backslashes and quotes so the path stays inside the JS string literal
        String cleanPath = pathPayload.replace("\\", "\\\\").replace("'", "\\'");
        
        // pathPayload must be non-null; command is inserted unescaped, so callers pass fixed
        // names. Example: command loadProject with path C:\p\a.cdproj yields window.postMessage({
        // command: 'loadProject', path: 'C:\\p\\a.cdproj' }, '*');
        final String scriptTemplate = String.format(
            "window.postMessage({ command: '%s', path: '%s' }, '*');", 
            command, 
            cleanPath
        );
        
        // Runs through asyncExec so this method can be called from any thread, including the
        // bridge callback.
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
            try {
                System.out.println("[Eclipse -> Webview] Executing postMessage script: " + scriptTemplate);
                browser.execute(scriptTemplate);
            } catch (Exception e) {
                System.err.println("[Bridge Outbound Error] Failed to execute script on browser: " + e.getMessage());
            }
        });
    }

    /**
     * Inner class, so it reads projectPathSetting and calls postMessageToWebview and
     * openAndFocusFile on the owning view.
     */
    private class WebviewBridgeFunction extends BrowserFunction {
        public WebviewBridgeFunction(Browser browser, String name) {
            super(browser, name);
        }

        @Override
        public Object function(Object[] arguments) {
            // JavaScript always receives null back, whatever the message.
            if (arguments.length == 0 || !(arguments[0] instanceof String)) return null;

            String rawMessage = (String) arguments[0];
            // Commands are matched by substring in the order webviewReady, RUN_ANALYSIS,
            // OPEN_FILE, so the first keyword found anywhere in the text decides the branch.
            System.out.println("[Java Backend Input] Incoming event packet: " + rawMessage);

            // Xử lý thuần bằng chuỗi văn bản, không sử dụng GSON / JSON ở đây
            if (rawMessage.contains("\"command\":\"webviewReady\"") || rawMessage.contains("webviewReady")) {
                System.out.println("[CppDepend Java] Handshake caught. Pushing project variables...");
                // Replies with the configured project path once the page signals it is ready.
                postMessageToWebview("loadProject", projectPathSetting);
                
            } else if (rawMessage.contains("\"command\":\"RUN_ANALYSIS\"") || rawMessage.contains("RUN_ANALYSIS")) {
                // This branch only logs.
                System.out.println("[CppDepend Java] RUN_ANALYSIS caught.");
                
            } else if (rawMessage.contains("\"command\":\"OPEN_FILE\"") || rawMessage.contains("OPEN_FILE")) {
                try {
                    // Bóc tách payload chuỗi data bằng kỹ thuật tách chuỗi thuần
                    // Ví dụ rawMessage: {"command":"OPEN_FILE","data":"C:\\path\\main.cpp|120"}
                    String marker = "data\":\"";
                    int start = rawMessage.indexOf(marker);
                    if (start == -1) {
                        marker = "data\\\":\\\"";
                        start = rawMessage.indexOf(marker);
                    }
                    
                    if (start != -1) {
                        start += marker.length();
                        // The closing quote matches the quoting style found; if none follows,
                        // substring throws and the catch below logs it.
                        int end = rawMessage.indexOf(rawMessage.contains("\\\"") ? "\\\"" : "\"", start);
                        
                        String rawPayload = rawMessage.substring(start, end);
                        String[] parts = rawPayload.split("\\|");
                        
                        String filePath = parts[0].replace("\\\\", "\\");
                        int targetLine = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                        
                        System.out.println("[Eclipse Core Navigation] Opening " + filePath + " at line " + targetLine);
                        // Editor opening must happen on the UI thread, while this callback's
                        // result goes straight back to JavaScript.
                        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                            openAndFocusFile(filePath, targetLine);
                        });
                    }
                } catch (Exception e) {
                    System.err.println("[Java Bridge Error] Parameter resolution failure: " + e.getMessage());
                }
            }
            return null;
        }
    }
    /**
     * Mở file mã nguồn và cuộn dọc đến đúng dòng vi phạm.
     */
    private void openAndFocusFile(String filePath, int lineNumber) {
        try {
            // Existence is checked on disk before any workspace lookup.
            File file = new File(filePath);
            if (!file.exists()) {
                System.err.println("[CppDepend] Target source file does not exist on disk: " + filePath);
                return;
            }

            // Tìm file dưới dạng resource trong Workspace
            IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(file.getAbsolutePath()));
            
            IEditorPart editor = null;
            // getFileForLocation gives null for files outside the workspace; those open through
            // the local file store instead.
            if (ifile != null) {
                editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), ifile);
            } else {
                // Trường hợp file nằm ngoài Workspace, mở bằng Local File System Editor
                System.out.println("[CppDepend] File is external to workspace. Opening via FileStore API: " + filePath);
                IFileStore fileStore = EFS.getLocalFileSystem().getStore(file.toURI());
                editor = IDE.openEditorOnFileStore(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), fileStore);
            }

            // Định vị con trỏ tới đúng số dòng
            if (editor instanceof ITextEditor) {
                ITextEditor textEditor = (ITextEditor) editor;
                IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
                
                // Tính toán offset ký tự từ số dòng (0-based index cho ITextEditor)
                int lineOffset = document.getLineOffset(Math.max(0, lineNumber - 1));
                // Page line numbers are 1-based; values below 1 clamp to the first line, and a
                // line past the end makes getLineOffset throw, caught below. A zero-length
                // selection just moves the caret there.
                textEditor.selectAndReveal(lineOffset, 0);
            }
        } catch (Exception e) {
            System.err.println("[CppDepend] Failed to navigate to file target layout: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void setFocus() {
        // Skips calls that arrive before the widget exists or after it is disposed.
        if (browser != null && !browser.isDisposed()) {
            browser.setFocus();
        }
    }

    /**
     * Clean up container instances and terminate background processes.
     */
    @Override
    public void dispose() {
        // Only a running process is destroyed; super.dispose runs either way.
        if (serverProcess != null && serverProcess.isAlive()) {
            System.out.println("[CppDepend] Terminating background server execution pipeline instances...");
            serverProcess.destroy();
        }
        super.dispose();
    }
}
