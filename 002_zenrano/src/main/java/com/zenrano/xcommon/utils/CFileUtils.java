/*
 * Static helpers for files, folders and URLs. They read remote or local text into a String or a
 * list of lines, copy bytes in 1024-byte reads for downloads and copies, and walk directory trees
 * to copy, delete or search them. They also handle path strings: separators, quoting, extensions
 * and temp-file paths. The methods share no state. Most report failure by printing a message and
 * returning null, false or an empty value; copyFiles is the one that throws IOException. copyFiles
 * recurses into itself and uses copyFileToFile for each file, while emptyFolder, mkDir and the
 * deleteAndTouch methods build on the recursive deleteFile.
 */
package com.zenrano.xcommon.utils;

import com.zenrano.xcommon.CThreadOpenConnection;
import com.zenrano.xcommon.IConstantsResults;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;
import java.util.regex.Pattern;

public class CFileUtils implements IConstantsResults{

    /**
     * Sends a HEAD request and returns true only for status 200. Redirects are not followed, so a
     * 301 or 302 gives false. Any exception also gives false, including the ClassCastException
     * from a non-HTTP URL such as file:.
     */
    public static boolean doesExist(URL url) {
    	try {
	    	//This will get head information in order to not having to download the entire response while checking the existence of a given resource 
	    	HttpURLConnection con =  (HttpURLConnection) url.openConnection();
	    	con.setInstanceFollowRedirects(false);
	    	con.setRequestMethod("HEAD");
	    	con.setConnectTimeout(30000); //set timeout to 30 seconds
	    	con.setReadTimeout(300000); //set read timeout to 5 minutes
	    	return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
    	}
   	 	catch (Exception e) {
   	 		return false;
   	 	}
    }
    
    /**
     * Reads the whole response with the platform default charset and ends every line, the last one
     * included, with \n. It returns null after printing a message on any IOException, including
     * the FileNotFoundException that HttpURLConnection throws for a 404.
     */
    public static String remoteFileToString(URL url) {
    	StringBuffer sb = new StringBuffer();
        String str;
        BufferedReader in = null;
        try {
			URLConnection urlConnection = url.openConnection();
			urlConnection.setConnectTimeout(30000); //set timeout to 30 seconds
			urlConnection.setReadTimeout(300000); //set read timeout to 5 minutes
			
			in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		    while ((str = in.readLine()) != null) {
		    	sb.append(str);
		    	sb.append("\n");
			}
		    in.close();
		    
		    return sb.toString();
		} 
 	 	catch (FileNotFoundException e) {
 	 		System.out.println("file not found exception: "+url);
 	 	} 
 	 	catch (IOException e) {
 	 		System.out.println("io exception: "+url);
 	 	}
 	 	finally {
            if (in != null) {
                try { 
                    in.close(); 
                }
                catch (IOException ex){}
            }
        }
        
		return null;
    }
    
    /**
     * Same as the one-argument form, but the connection is obtained through a
     * CThreadOpenConnection run as its own thread, with timeout in milliseconds passed for both of
     * its timeout arguments. A null connection afterwards makes the method return null.
     */
    public static String remoteFileToString(URL url, int timeout) {
    	StringBuffer sb = new StringBuffer();
        String str;
	 	
	 	// speedup by giving timeout to connect
	 	CThreadOpenConnection oc = new CThreadOpenConnection(url, timeout, timeout);	// timeout in ms
        BufferedReader in = null;
        try {
			oc.start();		// start thread
			
			// join returns when the thread ends or after timeout ms, whichever comes first; a
			// timeout of 0 makes join wait with no limit.
			oc.join(timeout);	// will wait just for any connection trial before timeout
			
			URLConnection urlConnection = oc.getConnection();
			if (urlConnection == null) {
				System.out.println("null connection!");
				return null;
			}
			
			in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		    while ((str = in.readLine()) != null) {
		    	sb.append(str);
		    	sb.append("\n");
			}
		    in.close();
		    
		    return sb.toString();
		} 
 	 	catch (FileNotFoundException e) {
 	 		System.out.println("file not found exception: "+url);
 	 	} 
 	 	catch (IOException e) {
 	 		System.out.println("io exception: "+url);
 	 	} 
        catch (Exception e) {
	 		System.out.println("exception: "+e.toString());
	 	}
 	 	finally {
            if (in != null) {
                try { 
                    in.close(); 
                }
                catch (IOException ex){}
            }
        }
        
		return null;
    }
    
    /**
     * The overloads delegate to FileToString(File, String) with a null charset, which means the
     * platform default.
     */
    public static String FileToString(String file_path) {
    	return FileToString(new File(file_path), null);
    }

    public static String FileToString(String file_path, String charset) {
    	return FileToString(new File(file_path), charset);
    }
    
    public static String FileToString(File file_in) {
    	return FileToString(file_in, null);
    }

    /**
     * Joins the lines with \n and removes the final \n, so files holding a\nb\n and a\nb both give
     * a\nb. readLine also accepts \r\n and \r, so those end up as \n. A null file gives "".
     * Failing to open or read the file gives null, as does an unsupported charset name, because
     * UnsupportedEncodingException is an IOException.
     */
    public static String FileToString(File file_in, String charset) {
    	
    	if(file_in == null){
    		System.err.println("no file has been provided");
    		return "";
    	}
    	
    	StringBuffer sb = new StringBuffer();
        String str;
        BufferedReader in = null;
        
        try {
        	if(charset!=null) {
        		in = new BufferedReader(new InputStreamReader(new FileInputStream(file_in), charset));
            }
            else {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(file_in)));
            }
		    while ((str = in.readLine()) != null) {
		    	sb.append(str);
		    	sb.append("\n");
			}
		    // remove last carriage return
		    if((sb.length()-1) >= 0){
		    	sb.deleteCharAt(sb.length()-1);
		    }
		    in.close();
		    return sb.toString();
		} 
 	 	catch (FileNotFoundException e) {
 	 		System.err.println("file not found exception: "+file_in.getName());
 	 	} 
 	 	catch (IOException e) {
 	 		System.err.println("io exception: "+file_in.getName());
 	 	}
 	 	finally {
            if (in != null) {
                try { 
                    in.close(); 
                }
                catch (IOException ex){}
            }
        }
        
		return null;
    }
    
    public static Vector<String> FileToLineArray(File file_in) {
    	return FileToLineArray(file_in, null);
    }
    
    /**
     * Returns the lines without their terminators, in file order. A null file and an empty file
     * both give an empty Vector, but a read failure gives null, so callers must handle both.
     */
    public static Vector<String> FileToLineArray(File file_in, String charset) {
    	
    	if(file_in == null){
    		System.err.println("no file has been provided");
    		return new Vector<String>();
    	}
    	
    	Vector<String> vec_line = new Vector<String>();
        String str;
        BufferedReader in = null;
        
        try {
        	if(charset!=null) {
        		in = new BufferedReader(new InputStreamReader(new FileInputStream(file_in), charset));
        	}
        	else {
        		in = new BufferedReader(new InputStreamReader(new FileInputStream(file_in)));
        	}
        	
		    while ((str = in.readLine()) != null) {
		    	vec_line.add(str);
			}
		    in.close();
		    return vec_line;
		} 
 	 	catch (FileNotFoundException e) {
 	 		System.err.println("file not found exception: "+file_in.getName());
 	 	} 
 	 	catch (IOException e) {
 	 		System.err.println("io exception: "+file_in.getName());
 	 	}
 	 	finally {
            if (in != null) {
                try { 
                    in.close(); 
                }
                catch (IOException ex){}
            }
        }
        
		return null;
    }
    
    /**
     * Reads all bytes in one readFully call into an array sized by File.length(), then decodes
     * them with the default charset and keeps line endings as they are. Any IOException, including
     * a missing file, prints a stack trace and returns "".
     */
    public static String FileToStringInline(File file_in) {
        DataInputStream in = null;
        byte[] buffer;
        try {            
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file_in)));
            buffer=new byte[(int)file_in.length()];
            
            in.readFully(buffer);
            in.close();
            
            return new String(buffer);
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ex){}
            }
        }
        
        return "";
    }
    
    /**
     * FileOutputStream creates or truncates dest_file before the URL is opened, so a failure at
     * any point returns false and leaves an empty or partly written file behind.
     */
    public static boolean downloadFile(URL url, File dest_file) {
    	
        System.out.println("downloading file from URL "+url+" to local file "+dest_file);
        
        OutputStream os = null;
        InputStream is = null;
        int nb_written = 0;
        try{
            os = new FileOutputStream(dest_file);
            is = url.openStream();

            byte [] buffer = new byte[1024];
            int r;
            
            System.out.print("#");
            while ((r = is.read(buffer)) > 0) {
            	
            	// Progress counts reads, not bytes: after the first #, another # appears at reads
            	// 100, 200 and so on, and read 10000 prints a # followed by a newline.
            	if(nb_written > 0){
            		if(nb_written % 100 == 0){
            			System.out.print("#");
            		}
            		if(nb_written % 10000 == 0){
            			System.out.print("\n");
            		}
            	}
            	
            	os.write (buffer, 0, r);
            	nb_written++;
            }
            
            is.close();
            os.close();
            System.out.print("\n");
            
            return true;
        }catch(IOException e){
            System.out.println("IOException: Couldn't download file!");
            try{
                if(is != null){
                    is.close();
                }
                if(os != null){
                    os.close();
                }
            }catch(IOException e2){
            }
            return false;
        }
    }
    
    public static void copyFiles(File srcPath, File dstPath, boolean show_progress) throws IOException{
    	copyFiles(srcPath, dstPath, "^.*$", "^.*$", show_progress);
    }
    
    /**
     * A directory is created at dstPath if it is missing, and each child is copied under the same
     * name. A directory whose own name does not fully match dir_name_pattern is skipped along with
     * its subtree, and a non-matching file is skipped; a null pattern turns that filter off.
     * Pattern.matches needs the whole name to match, and the top-level srcPath is tested as well,
     * so a non-matching root copies nothing.
     */
    public static void copyFiles(File srcPath, File dstPath, String dir_name_pattern, String file_name_pattern, boolean show_progress) throws IOException{

		if(!srcPath.exists()){
			System.out.println("source "+srcPath+" does not exist!!!");
			throw new IOException("copyFiles: Can not find source: " + srcPath.getAbsolutePath()+".");
		}
		else if(!srcPath.canRead()){
			System.out.println("destination "+dstPath+" does not exist!!!");
			throw new IOException("copyFiles: No right to source: " + srcPath.getAbsolutePath()+".");
		}
    	
        if(srcPath.isDirectory()){
        	if(dir_name_pattern != null){
        		if(Pattern.matches(dir_name_pattern, srcPath.getName())){
        			// creating the directory of destination
                	if(!dstPath.exists() && !dstPath.mkdirs()){
                		throw new IOException("could not create directory: " + dstPath.getAbsolutePath()+".");
                	}
                	
                	// listing the content of the source directory
                	String[] children = srcPath.list();
                	
                	// copying the content of the source directory to the destination directory
                	for (int i=0; i<children.length; i++) {
                		File dstChildPath = new File(dstPath, children[i]);
                		copyFiles(new File(srcPath, children[i]), dstChildPath, dir_name_pattern, file_name_pattern, show_progress);
                	}
        		}
        	}
        	else{
        		// creating the directory of destination
            	if(!dstPath.exists() && !dstPath.mkdirs()){
            		throw new IOException("could not create direcotry: " + dstPath.getAbsolutePath()+".");
            	}
            	
            	// listing the content of the source directory
            	String[] children = srcPath.list();
            	
            	// copying the content of the source directory to the destination directory
            	for (int i=0; i<children.length; i++) {
            		File dstChildPath = new File(dstPath, children[i]);
            		copyFiles(new File(srcPath, children[i]), dstChildPath, dir_name_pattern, file_name_pattern, show_progress);
            	}
        	}
        }
        else{
        	// A false result from copyFileToFile becomes an IOException, which ends the whole
        	// recursive copy at the first file that fails.
        	if(file_name_pattern != null){
        		if(Pattern.matches(file_name_pattern, srcPath.getName())){
        			// copying the content of the file to another one
        			if(!copyFileToFile(srcPath, dstPath, show_progress)){
        				throw new IOException("couldn't copy file: " + srcPath.getAbsolutePath() + "to" + dstPath.getAbsolutePath());
        			}
        		}
        	}
        	else{
        		// copying the content of the file to another one
        		if(!copyFileToFile(srcPath, dstPath, show_progress)){
        			throw new IOException("couldn't copy file: " + srcPath.getAbsolutePath() + "to" + dstPath.getAbsolutePath());
        		}
        	}
        }
    }
    
    /**
     * Copies in reads of up to 1024 bytes and creates or truncates dst_file. It returns false on
     * any exception, and finally closes both streams in either case. The # progress scheme is the
     * same as in downloadFile.
     */
    public static boolean copyFileToFile(File src_file, File dst_file, boolean show_progress) {
    	
    	OutputStream os = null;
        InputStream is = null;
        int nb_written = 0;
        try{
            is = new FileInputStream(src_file);
            os = new FileOutputStream(dst_file);

            byte [] buffer = new byte[1024];
            int r;
            
            if(show_progress) System.out.print("#");
            while ((r = is.read(buffer)) > 0) {
            	if(show_progress){
                	if(nb_written > 0){
                		if(nb_written % 100 == 0){
                			System.out.print("#");
                		}
                		if(nb_written % 10000 == 0){
                			System.out.print("\n");
                		}
                	}
            	}
            	
            	os.write (buffer, 0, r);
            	nb_written++;
            }
            
            is.close();
            os.close();
            if(show_progress){
            	System.out.print("\n");
            	System.out.println("nb bytes written: "+(nb_written*1024));
            }
            return true;
        }catch(Exception e){
            return false;
        }finally{
            try{
                if(is != null){
                    is.close();
                }
            }catch(IOException e2){
            }
            try{
                if(os != null){
                    os.close();
                }
            }catch(IOException e2){
            }
        }
    }
    
    /**
     * Deletes depth-first, because File.delete removes only empty directories. It returns false at
     * the first child that cannot be deleted, and deletions already made stay done. A null
     * argument counts as success, a missing path gives false from delete, and a null listing is
     * treated as no children.
     */
    public static boolean deleteFile(File file) {
    	if(file != null){
    		if (file.isDirectory()) {
    			String[] children = file.list();
    			if(children != null){
	    			for (int i=0; i<children.length; i++) {
	    				boolean success = deleteFile(new File(file, children[i]));
	    				if (!success) {
	    					return false;
	    				}
	    			}
    			}
    			// The directory (and its content) is now empty, so delete it
    			return file.delete();
    		}
    		return file.delete();
    	}
    	System.out.println("nothing to delete");
    	return true;
    }
   
    /**
     * Deletes everything inside the directory but keeps the directory itself. It returns false if
     * file is not a directory, if listing fails, or if any child cannot be deleted; an empty
     * directory gives true.
     */
    public static boolean emptyFolder(File file) {
    	if (file.isDirectory()) {
			String[] children = file.list();
			if (children == null) {
				return false;
			}
			for (int i=0; i<children.length; i++) {
				boolean success = deleteFile(new File(file, children[i]));
				if (!success) {
					return false;
				}
			}
    	}
    	else{
    		return false;
    	}
    	return true;
    }
    
    /**
     * Returns true straight away if the directory already exists. A plain file of the same name is
     * removed with deleteFile, whose result is not used; if that file remains, mkdirs returns
     * false.
     */
    public static boolean mkDir(File folder) {
    	if(folder.exists() && folder.isDirectory()){
    		System.out.println("folder already exists! it's not needed to create it");
    		return true;
    	}
    	
    	if(folder.exists() && !folder.isDirectory()){
    		System.out.println("a file with that name already exists! deleting it...");
    		deleteFile(folder);
    	}
    	
    	System.out.println("creating new folder "+folder.getAbsolutePath()+"...");
    	try{
    		return folder.mkdirs();
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
    
    /**
     * Removes whatever is at file and then recreates it as a directory with its parents. Neither
     * step's result is checked; mkdirs signals failure by returning false, so the catch only sees
     * runtime errors such as SecurityException.
     */
    public static void deleteAndTouchFolder(File file) {  
        if (file.exists()) {
        	System.out.println("deleting existing folder "+file.getAbsolutePath()+"...");
        }
        deleteFile(file);
        
        try {
			file.mkdirs();
		} catch (Exception e) {
			System.err.println("Could not create folder \""+file.getAbsolutePath()+"\"...");
		}
    }
    
    /**
     * Ends with an empty file at this path: it removes any existing file or tree, creates missing
     * parent folders (the result is not checked) and calls createNewFile, whose IOException is
     * only printed. For a bare name, getParentFile is null and the file lands in the working
     * directory.
     */
    public static void deleteAndTouchFile(File file) {
        if (file.exists()) {
        	System.out.println("deleting existing file "+file.getAbsolutePath()+"...");
	        deleteFile(file);
        }
        
        System.out.println("ensuring all the intermediate folders are created...");
		if(file.getParentFile() != null){
			file.getParentFile().mkdirs();
		}
        
        try {
			System.err.println("creating new file "+file.getAbsolutePath()+"...");
			file.createNewFile();
		} catch (IOException e) {
			System.err.println("Could not create file \""+file.getAbsolutePath()+"\"...");
		}
    }
    
    /**
     * Wraps the path in double quotes on Windows and in single quotes elsewhere, going by the
     * os.name prefix. Quotes already inside the path are left as they are, and null passes
     * through.
     */
    public static String quoteFilePath(String filepath){
    	if(filepath == null){
    		return filepath;
    	}
    	if(System.getProperty("os.name").startsWith("Windows")){
    		StringBuffer ret_val = new StringBuffer();
        	ret_val.append("\"");
        	ret_val.append(filepath);
        	ret_val.append("\"");
    		return ret_val.toString();
    	}
    	else{
    		StringBuffer ret_val = new StringBuffer();
        	ret_val.append("'");
        	ret_val.append(filepath);
        	ret_val.append("'");
    		return ret_val.toString();
    	}
    }
    
    /**
     * Uses the current OS's separator throughout: a/b\c becomes a\b\c on Windows and a/b/c
     * elsewhere.
     */
    public static String getFilePathWithValidSeparator(String filepath){
    	if(filepath == null){
    		return filepath;
    	}
    	if(System.getProperty("os.name").startsWith("Windows")){
    		return replaceSlashByBackslash(filepath);
    	}
    	else{
    		return replaceBackslashBySlash(filepath);
    	}
    }
    
    public static String replaceSlashByBackslash(String filepath){
    	if(filepath == null){
    		return filepath;
    	}
    	// \x2f is the regex hex escape for a slash. The replacement holds two backslashes because
    	// replaceAll reads a single one as an escape, so each slash becomes one backslash.
    	return filepath.replaceAll("\\x2f", "\\\\");
    }
    
    public static String replaceBackslashBySlash(String filepath){
    	if(filepath == null){
    		return filepath;
    	}
    	// \x5c is the regex hex escape for a backslash; each one becomes a slash.
    	return filepath.replaceAll("\\x5c", "/");
    }
    
    /**
     * Removes only one trailing separator, so a// becomes a/.
     */
    public static String removeEndingSlashOrBackslashInPath(String filepath){
    	if(filepath.endsWith("/") || filepath.endsWith("\\")){
    		return filepath.substring(0,filepath.length()-1);
    	}
    	else{
    		return filepath;
    	}
    }
    
    /**
     * Returns the lower-cased text after the last dot, for example gz for Report.TAR.GZ. It
     * returns null when there is no dot, when the dot comes first (.bashrc), or when it comes last
     * (a.).
     */
    public static String getExtension(File file){
    	String ext = null;
        String filename = file.getName();
        int dotOffset = filename.lastIndexOf('.');
        if (dotOffset > 0 && dotOffset < filename.length() - 1) {
            ext = filename.substring(dotOffset + 1).toLowerCase();
        }
        return ext;
    }
    
    public static String getExtension(String filename){
        String ext = null;
        int dotOffset = filename.lastIndexOf('.');
        if (dotOffset > 0 && dotOffset < filename.length() - 1) {
            ext = filename.substring(dotOffset + 1).toLowerCase();
        }
        return ext;
    }
    
    /**
     * Uses the same conditions as getExtension, so a.b.txt gives a.b, while README, .bashrc and a.
     * give null rather than the name.
     */
    public static String getBasename(File file){
        String basename = null;
        String filename = file.getName();
        int dotOffset = filename.lastIndexOf('.');
        if (dotOffset > 0 && dotOffset < filename.length() - 1) {
            basename = filename.substring(0,dotOffset);
        }
        return basename;
    }
    
    /**
     * With separator '/', x/y/z gives x/y. A path where the separator is missing, at index 0 or
     * last gives "", so /z and x/y/ both give "".
     */
    public static String getParentPath(String path, char separator){
    	String parent = "";
        int offset = path.lastIndexOf(separator);
        if (offset > 0 && offset < path.length() - 1) {
        	parent = path.substring(0,offset);
        }
        return parent;
    }
    
    /**
     * x/y/z gives z. Whenever getParentPath would give "", for example for /z or x/y/, the path
     * comes back unchanged.
     */
    public static String getFilenameOutOfAPath(String path, char separator){
    	String basename = null;
        int offset = path.lastIndexOf(separator);
        if (offset > 0 && offset < path.length() - 1) {
        	basename = path.substring(offset+1,path.length());
        }
        return basename != null ? basename:path;
    }
    
    /**
     * Decodes the stream as UTF-8, puts \n after every line and closes the stream; an IOException
     * while reading gives null.
     */
    public static String streamToString(InputStream response){
    	BufferedReader in;
    	try{
    		in = new BufferedReader(new InputStreamReader(response, "UTF-8"));
    	}catch(Exception e){
    		in = new BufferedReader(new InputStreamReader(response));
    	}
		StringBuffer buffer = new StringBuffer();
		String inputLine;
		try {
			while((inputLine = in.readLine()) != null){
				buffer.append(inputLine);
				buffer.append("\n");
			}
			
			in.close();
		} catch (IOException e) {
			return null;
		}
        return buffer.toString();
    }
    
    /**
     * 
     * @param response stream of data the file is extracted from
     * @param destination_file destination file (will be deleted/created)
     * @return true if successfully copied from stream to file
     */
    public static boolean streamToFile(InputStream response, File destination_file){
    	// Copies in chunks of up to 1024 bytes and prints one # per chunk. Both streams are closed
    	// whether the copy succeeds or not. An IOException returns false and can leave a partly
    	// written file.
    	OutputStream os = null;
        try{
            os = new FileOutputStream(destination_file);

            byte [] buffer = new byte[1024];
            int r;
           
            while ((r = response.read(buffer)) > 0) {
            	System.out.print("#");
            	os.write (buffer, 0, r);
            }
            System.out.println("");

            os.flush();
            os.close();
            response.close();
            return true;
        }catch(IOException e){
            // the streams are closed below and false is returned
        }
        finally{
        	try{
                if(os != null){
                    os.close();
                }
                response.close();
            }catch(IOException e2){
            	e2.printStackTrace();
            }
   		}
        return false;
    }
    
    /**
     * Tries name, then name (1) up to name (98), that is 99 candidates, and returns the first that
     * does not exist; if all of them exist, folder_in is returned. For example, with out and out
     * (1) present, the result is out (2). folder_in must have a parent, because getParentFile is
     * used directly.
     */
    public static File computeNewFolderName(File folder_in){
    	File folder_out;
    	final String folder_base_name=folder_in.getName();
    	String folder_out_name=folder_base_name;
    	int folder_increment = 1;
    	while(folder_increment < 100){
    		folder_out=new File(folder_in.getParentFile().getAbsolutePath()+"/"+folder_out_name);
    		if(!folder_out.exists()){
    			return folder_out;
    		}
    		folder_out_name=folder_base_name+" ("+folder_increment+")";
    		folder_increment += 1;
    	}
    	return folder_in;
    }
    
    /**
     * Only builds a path under java.io.tmpdir and creates nothing on disk. The suffix is a random
     * value from 0 to Integer.MAX_VALUE, and nothing checks whether that path already exists.
     */
    public static File createTmpRandomFile(String file_name_prefix){
        System.out.println("Creating random file...");
        final String TMP_ROOT_FOLDER=System.getProperty("java.io.tmpdir");
        final long rand_long=Math.round(Math.random() * Integer.MAX_VALUE);
    	final String tmp_file_path=TMP_ROOT_FOLDER+"/"+file_name_prefix+rand_long;
    	final File tmp_file=new File(tmp_file_path);
    	return tmp_file;
    }
    
    /**
     * As above, followed by a dot and file_extension; prefix img with extension png gives a name
     * such as img123456.png.
     */
    public static File createTmpRandomFile(String file_name_prefix, String file_extension){
        System.out.println("Creating random file with an extension ."+file_extension+"...");
        final String TMP_ROOT_FOLDER=System.getProperty("java.io.tmpdir");
        final long rand_long=Math.round(Math.random() * Integer.MAX_VALUE);
    	final String tmp_file_path=TMP_ROOT_FOLDER+"/"+file_name_prefix+rand_long+"."+file_extension;
    	final File tmp_file=new File(tmp_file_path);
    	return tmp_file;
    }
    
    public static File createTmpFile(String file_name){
        System.out.println("Creating file "+file_name+" in temp folder...");
    	final String TMP_ROOT_FOLDER=System.getProperty("java.io.tmpdir");
    	final String tmp_file_path=TMP_ROOT_FOLDER+"/"+file_name;
    	final File tmp_file=new File(tmp_file_path);
    	return tmp_file;
    }
    
    /**
     * Depth-first search that returns the first non-directory whose name exactly equals
     * searched_file_name. The visit order follows listFiles, which is unspecified, so with
     * duplicate names any match may come back. Directories whose listing is null are skipped, and
     * a directory with the matching name is descended into, never returned.
     */
    public static File search(File root, String searched_file_name) {
        if (root.isDirectory()) {
            File[] files = root.listFiles();
            if(files != null){
            	for (File file : files) {
	                  File result = search(file, searched_file_name);
	                  if (result != null) {
	                     return result;
	                  }
	               }
            }
            
            return null;
         }
    	
    	else if (searched_file_name.equals(root.getName())) {
			return root;
		}
    	 return null;
    }
    
    // searches a given file name contained in a folder name contained in the root
    public static File search(File root, String searched_file_name, String searched_folder_name) {
        // Like the two-argument search, but the match's parent folder must also be named
        // searched_folder_name, so config.xml is found in /a/conf only when the folder name given
        // is conf. A directory whose absolute path contains /proc/ is skipped with its subtree;
        // /proc itself lacks the trailing slash, so it is listed and each child is then skipped.
        if (root.isDirectory()) {
        	System.out.println("searching from "+root.getAbsolutePath()+"...");
        	
        	// hack for when searching from / to avoid accessing frozen access points
        	if(root.getAbsolutePath().contains("/proc/")) {
        		System.out.println("skipping...");
        		return null;
        	}
        	
            File[] files = root.listFiles();
            if(files != null){
            	for (File file : files) {
	                  File result = search(file, searched_file_name, searched_folder_name);
	                  if (result != null) {
	                     return result;
	                  }
            	}
            }
            
            return null;
         }
    	
    	else if (searched_file_name.equals(root.getName())) {
    		if(root.getParentFile().getName().equals(searched_folder_name)){
    			return root;
    		}
		}
		return null;
    }
}
