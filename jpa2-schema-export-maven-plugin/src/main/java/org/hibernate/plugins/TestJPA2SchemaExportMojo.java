package org.hibernate.plugins;

import java.util.List;

/**
 * Standard JPA2 schema export that works on the context of the project, refers
 * to Test Compile scope.
 * 
 * @requiresDependencyResolution test
 * @goal testSchemaExport
 * @phase process-test-classes
 */
public class TestJPA2SchemaExportMojo extends AbstractJPA2SchemaExport {
	/**
	 * @parameter default-value="${project.testClasspathElements}"
	 * @required
	 * @readonly
	 */
	private List<String> testCompileClasspathElements;

	@Override
	protected List<String> getClasspathElements() {
		return testCompileClasspathElements;
	}
}
