package com.eldefen.cppdepend.views;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the tests inside the workbench once it has started, prints their closing line and closes the workbench.
 */
public class TestRunner implements IStartup {

    @Override
    public void earlyStartup() {
        Result result = JUnitCore.runClasses(CppDependViewTest.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[Tests] FAILED " + failure.getTestHeader() + "\n" + failure.getTrace());
        }
        int failed = result.getFailureCount();
        System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
        Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
    }
}
