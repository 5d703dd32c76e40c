/*
 * Provides a workbench preference page with a directory field for the server path and a file field
 * for the project path, saved under the keys serverPath and projectPath in the instance-scope node
 * com.eldefen.cppdepend, the same node CppDependView reads when it is created.
 */
package com.eldefen.cppdepend.views;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class CppDependPreferencePage extends FieldEditorPreferencePage 
                                      implements IWorkbenchPreferencePage {

    public CppDependPreferencePage() {
        // GRID lays out each field editor's label and controls in grid columns.
        super(FieldEditorPreferencePage.GRID);
        // Point to the instance scope matching the view reader
        this.setPreferenceStore(new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.eldefen.cppdepend"));
        setDescription("Configure paths for CppDepend Server and Analysis Projects.");
    }

    @Override
    protected void createFieldEditors() {
        // Select Server Directory
        DirectoryFieldEditor serverPathEditor = new DirectoryFieldEditor(
            "serverPath", 
            "CppDepend Server Path:", 
            getFieldEditorParent()
        );
        // addField also loads the stored value and writes it back to the store when the page is
        // applied.
        addField(serverPathEditor);

        // Select Project File (.cdproj or .jdproj)
        FileFieldEditor projectPathEditor = new FileFieldEditor(
            "projectPath", 
            "Project File Path (.cdproj/.jdproj):", 
            getFieldEditorParent()
        );
        // The patterns only filter what the file browse dialog shows; text typed into the field is
        // not limited to these extensions.
        projectPathEditor.setFileExtensions(new String[]{"*.cdproj", "*.jdproj"});
        addField(projectPathEditor);
    }

    /**
     * Left empty because the constructor already sets the preference store.
     */
    @Override
    public void init(IWorkbench workbench) {
    }
}
