/*
 * Collects the content provider authority strings for files, programs, index colors, lights,
 * targets and the last program as constants, so code building content URIs can reference them
 * instead of repeating the literals.
 */
package com.pelnevik.contentprovider;

public class AuthorityNames {
	public final static String FILES_CONTENT_AUTHORITY = "com.pelnevik.asteraapp.files";
	public final static String PROGRAM_CONTENT_AUTHORITY = "com.pelnevik.asteraapp.ProgramContentProvider";
	public final static String COLOR_CONTENT_AUTHORITY = "com.pelnevik.asteraapp.IndexColorContentProvider";
	public final static String LIGHTS_CONTENT_AUTHORITY = "com.pelnevik.asteraapp.LightsContentProvider";
	public final static String TARGET_CONTENT_AUTHORITY = "com.pelnevik.asteraapp.TargetContentProvider";
	public final static String LAST_PROGRAM_CONTENT_AUTHORITY = "com.pelnevik.asteraapp.LastProgramContentProvider";
}
