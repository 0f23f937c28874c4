/*
 * Keeps an ordered Vector of File entries parsed from a classpath string, lets callers add,
 * replace, remove or locate entries, and rebuilds the string in toString. The constructor splits
 * on File.pathSeparator, while addPath and verifyPaths take comma-separated lists. Lookups differ:
 * pathContainedAt matches a case-insensitive substring, pathIndexAt a whole trimmed absolute path
 * ignoring case, and pathPosition uses File.equals.
 */
package com.velberen.jrun.install;

import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ClassPath {

  private Vector paths    = null;
  private String classpath = null;

  /**
   * Returns the first index whose absolute path contains path, ignoring case, or -1 if none does.
   */
  private int pathContainedAt( String path ) {

    for(int i = 0; i < paths.size(); i++)
      if( ((File)paths.elementAt(i)).getAbsolutePath().toLowerCase().indexOf( path.toLowerCase() ) >= 0 )
        return i;

    return -1;
  }

  public void replacePathAt( int i, String path ) {
    paths.removeElementAt( i );
    paths.insertElementAt( new File( path ), i );
  }

  /**
   * Each new token is inserted at the front, so "a,b" ends as [b, a, older entries]. Tokens that
   * pathIndexAt already finds are skipped.
   */
  public void addPath( String pathStr ) {

    StringTokenizer tk = new StringTokenizer( pathStr, "," );
    while( tk.hasMoreTokens() ) {
      String path = tk.nextToken();
      if( pathIndexAt( path ) < 0 )
        paths.insertElementAt( new File( path ), 0 );
    }
  }

	public ClassPath(String pathsToImport) {

		paths = new Vector();
		classpath = pathsToImport;

		// Split the classpath into its entries
		StringTokenizer tk = new StringTokenizer(pathsToImport,File.pathSeparator);

		while (tk.hasMoreTokens()) {

			File f = new File(tk.nextToken());
			paths.addElement(f);

		}

	}

	public void removePathContaining(String path) {

		int position = -1;

		if((position = pathContainedAt(path)) >= 0)
			paths.removeElementAt(position);

	}

	/**
	 * The last entry is written as its absolute path; the others use the File's own string form.
	 */
	public String toString() {

		StringBuffer sb = new StringBuffer();

		int size = paths.size();

		for(int i = 0; i < size; i++)

			if(i == size - 1)
				sb.append(((File)paths.elementAt(i)).getAbsolutePath());
			else
				sb.append("" + paths.elementAt(i) + File.pathSeparator);

		return sb.toString();
	}

	public Enumeration paths() {
		return paths.elements();
	}

	public int pathPosition(String path) {

		for(int i = 0; i < paths.size(); i++)
			if( ((File)paths.elementAt(i)).equals(new File(path)) )
				return i;

		return -1;
	}

	public int pathIndexAt(String path) {

		for(int i = 0; i < paths.size(); i++)

			if( ((File)paths.elementAt(i)).getAbsolutePath().trim().equalsIgnoreCase(path.trim()) )
				return i;

		return -1;
	}

	/**
	 * Returns the zero-based positions of missing entries within the comma list: for "x,y,z" with
	 * only y absent, it returns {1}. When all entries exist, it returns an empty array.
	 */
	public int[] verifyPaths(String pathsToCheck) {

		Vector nonexistentPaths = new Vector();

		StringTokenizer tk = new StringTokenizer(pathsToCheck,",");

	    for(int i = 0; tk.hasMoreTokens(); i++) {

			File check = new File(tk.nextToken());

			if( !check.exists())
				nonexistentPaths.addElement(new Integer(i));

		}

		int fixIndexes[] = new int[ 0 ];

		if( nonexistentPaths.size() > 0 ) {

			fixIndexes = new int[ nonexistentPaths.size() ];

			for(int i = 0; i < nonexistentPaths.size(); i++ )
				fixIndexes[ i ] = ((Integer)nonexistentPaths.elementAt(i)).intValue();

			return fixIndexes;

		} else
			return fixIndexes;

	}

	/**
	 * Replaces only the first match, in place, and returns false when nothing matches.
	 */
	public boolean replacePathContaining(String path, String newPath) {

		int position = -1;

		if( (position = pathContainedAt(path)) >= 0) {

			replacePathAt(position, newPath);
			return true;

		} else
			return false;

	}

}
