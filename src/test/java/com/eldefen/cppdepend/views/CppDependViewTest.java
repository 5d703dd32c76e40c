/*
 * Exercises the dependency view and its preference page in a running workbench, with the server
 * path, project path and files written to temporary folders. Each test writes both paths into the
 * shared preference node, then works the workbench on its display thread through ui(). Conditions
 * are polled with waitFor(), and widgets are located with the recursive find().
 * closeViewAndEditors() runs after each test, and alertFor() also calls it directly, so every test
 * starts with the view and all editors closed.
 */
package com.eldefen.cppdepend.views;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;
import org.osgi.service.prefs.Preferences;

/**
 * Drives the view and the preference page in the running workbench, with the stand-in server of stubs/.
 */
public class CppDependViewTest {

    /**
     * Folder handed to the view as its server path by openDemoProject() and
     * badProjectPathsRaiseAlerts(); it is read from a system property, so it is null when that
     * property is unset.
     */
    private static final String STUBS = System.getProperty("cppdepend.stubs");
    private static final String CODE = "int main() {\n  int a = 1;\n  return a;\n}\n";
    /**
     * Instance-scope node that the view and the preference page read; values persist between
     * tests, so each test sets both keys first.
     */
    private final Preferences node = InstanceScope.INSTANCE.getNode("com.eldefen.cppdepend");

    @After
    public void closeViewAndEditors() throws Exception {
        ui(() -> {
            page().hideView(page().findView(CppDependView.ID));
            // closeAllEditors(false) closes without asking to save, and its boolean gives the
            // callable a return value.
            return page().closeAllEditors(false);
        });
    }

    @Test
    public void preferencePageStoresBothPaths() throws Exception {
        Path folder = Files.createTempDirectory("cppdepend");
        String project = Files.createFile(folder.resolve("demo.cdproj")).toString();
        // Both paths are blanked so that the assertions below can only pass if the dialog wrote
        // them.
        setPreferences("", "");
        ui(() -> {
            PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(page().getWorkbenchWindow().getShell(),
                "com.eldefen.cppdepend.views.CppDependPreferencePage", null, null);
            // Without this, open() would run the dialog's own event loop and never return inside
            // syncCall.
            dialog.setBlockOnOpen(false);
            dialog.open();
            // The test relies on field order: the first text field holds the server path and the
            // second the project path.
            List<Text> fields = find(((IDialogPage) dialog.getSelectedPage()).getControl(), Text.class);
            fields.get(0).setText(folder.toString());
            fields.get(1).setText(project);
            // Pressing the default button through a Selection event commits the page's values to
            // the node.
            dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());
            return null;
        });
        assertEquals(folder.toString(), node.get("serverPath", null));
        assertEquals(project, node.get("projectPath", null));
    }

    @Test
    public void viewShowsTheProjectOnTheServersPage() throws Exception {
        openDemoProject();
        // the browser's remote debugging port stays closed unless the workbench runs with -debug
        assertNull(System.getProperty("org.eclipse.swt.browser.EdgeArgs"));
    }

    @Test
    public void openFileOpensEditorAtTheLine() throws Exception {
        Browser browser = openDemoProject();
        // main.cpp sits outside the workspace, so the editor input is expected not to be an
        // IFileEditorInput.
        assertOpensAtLine3(browser, Path.of(node.get("projectPath", "")).resolveSibling("main.cpp").toString(), false);

        // The nanoTime suffix keeps the name unique, so create() does not meet a project left by
        // an earlier run.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("inside" + System.nanoTime());
        project.create(null);
        project.open(null);
        IFile file = project.getFile("inside.cpp");
        file.create(new ByteArrayInputStream(CODE.getBytes()), true, null);
        assertOpensAtLine3(browser, file.getLocation().toOSString(), true);
    }

    @Test
    public void closingTheViewEndsTheServer() throws Exception {
        openDemoProject();
        List<ProcessHandle> servers = new ArrayList<>();
        // Server processes are recognised only by "Server.java" in their command line, among
        // descendants of this process.
        ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("Server.java"))
            .forEach(servers::add);
        // At least one must be running, or the later check would pass trivially.
        assertFalse(servers.isEmpty());
        closeViewAndEditors();
        waitFor(() -> servers.stream().noneMatch(ProcessHandle::isAlive), 5000);
    }

    @Test
    public void badProjectPathsRaiseAlerts() throws Exception {
        assertThat(alertFor(STUBS + "/libs", ""), containsString("Project Path is not configured"));
        assertThat(alertFor(STUBS, "/nowhere/demo.cdproj"), containsString("does not exist: \"/nowhere/demo.cdproj\""));
    }

    @Test
    public void missingExecutableAlertNamesTheResolvedPath() throws Exception {
        Path folder = Files.createTempDirectory("cppdepend");
        String project = Files.createFile(folder.resolve("demo.jdproj")).toString();
        // The three calls pin down how the executable path is resolved for a .jdproj project, an
        // empty server path and a .txt project.
        assertThat(alertFor(folder.toString(), project), containsString("\"" + folder + "/libs/XDependServerForJava\""));
        String home = System.getProperty("user.home") + "/.cppdepend/server/XDependServer";
        assertThat(alertFor("", project), containsString("\"" + home + "\""));
        String other = Files.createFile(folder.resolve("demo.txt")).toString();
        assertThat(alertFor(folder.toString(), other), containsString("\"" + folder + "/XDependServer\""));
    }

    @Test
    public void serverThatNeverListensTimesOut() throws Exception {
        Path folder = Files.createTempDirectory("cppdepend");
        // The script sleeps for 60 seconds and never opens a port, so the view has to give up
        // waiting.
        Path server = Files.writeString(folder.resolve("XDependServer"), "#!/bin/sh\nexec sleep 60\n");
        // The script must be executable, or launching it would fail before any timeout is reached.
        server.toFile().setExecutable(true);
        String project = Files.createFile(folder.resolve("demo.txt")).toString();
        assertThat(alertFor(folder.toString(), project), containsString("Timeout expired waiting"));
    }

    /** Opens the view on a project of a temporary folder and waits until the page shows the project's path. */
    private Browser openDemoProject() throws Exception {
        Path folder = Files.createTempDirectory("cppdepend");
        Files.writeString(folder.resolve("main.cpp"), CODE);
        String project = Files.createFile(folder.resolve("demo.cdproj")).toString();
        setPreferences(STUBS, project);
        Browser browser = ui(() -> {
            page().showView(CppDependView.ID);
            return find(page().getWorkbenchWindow().getShell(), Browser.class).get(0);
        });
        // Polls the page text every 200 ms for up to 30 s; evaluate() must run on the display
        // thread, so ui() is nested inside waitFor().
        waitFor(() -> ui(() -> String.valueOf(browser.evaluate("return document.body.innerText"))).contains(project), 30000);
        return browser;
    }

    /** Has the page ask for the file at line 3 and waits for a text editor on it with the caret there. */
    private void assertOpensAtLine3(Browser browser, String path, boolean inWorkspace) throws Exception {
        // Calls the page's sendToVsCode function with "path|3" as its argument.
        ui(() -> browser.execute("sendToVsCode('OPEN_FILE', '" + path + "|3')"));
        waitFor(() -> ui(() -> {
            IEditorPart editor = page().getActiveEditor();
            return editor instanceof ITextEditor
                && new File(((IURIEditorInput) editor.getEditorInput()).getURI()).getPath().equals(path)
                && ((ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection()).getStartLine() == 2
                && editor.getEditorInput() instanceof IFileEditorInput == inWorkspace;
        }), 10000);
    }

    /** Opens the view with these preferences, waits for its alert, closes the alert and the view and returns the alert's message. */
    private String alertFor(String serverPath, String projectPath) throws Exception {
        setPreferences(serverPath, projectPath);
        AtomicBoolean shown = new AtomicBoolean();
        // showView() is queued rather than run through ui(), so this thread stays free to find and
        // close the alert while showView() may not yet have returned.
        Display.getDefault().asyncExec(() -> {
            try {
                page().showView(CppDependView.ID);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            shown.set(true);
        });
        String[] message = new String[1];
        waitFor(() -> ui(() -> {
            for (Shell shell : Display.getDefault().getShells()) {
                if ("CppDepend Configuration Alert".equals(shell.getText())) {
                    // Joins the text of every label in the alert with no separator.
                    message[0] = find(shell, Label.class).stream().map(Label::getText).reduce("", String::concat);
                    shell.close();
                    return true;
                }
            }
            return false;
        }), 20000);
        // Ensures showView() has finished before the view is closed.
        waitFor(shown::get, 5000);
        closeViewAndEditors();
        return message[0];
    }

    private void setPreferences(String serverPath, String projectPath) {
        node.put("serverPath", serverPath);
        node.put("projectPath", projectPath);
    }

    private static IWorkbenchPage page() {
        // Always uses the active page of the first workbench window.
        return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
    }

    private static <T> T ui(Callable<T> work) throws Exception {
        // Blocks until the callable has run on the display thread, then returns its value or
        // rethrows its exception.
        return Display.getDefault().syncCall(work::call);
    }

    /**
     * Depth-first, with a control ahead of its children; passing Label.class, for example, returns
     * every label under the given shell.
     */
    private static <T> List<T> find(Control control, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    private static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // Checks the condition, then the deadline, then sleeps 200 ms, so a 5000 ms limit allows
        // about 25 checks; fail() throws and ends the loop.
        for (long end = System.currentTimeMillis() + millis; !condition.call(); Thread.sleep(200)) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not met within " + millis + " ms");
            }
        }
    }
}
