package app.crash;

import java.io.IOException;
import java.io.PrintWriter;

import java.util.zip.ZipOutputStream;

/**
 * Sección que se añade al informe de errores.
 */
public interface BugReportSection {
	
	/**
	 * Metodo llamado al generar el informe de una excepción que no fue capturada
	 * @param thread Thread donde se produjo la excepción que NO fue capturada
	 * @param th Excepción que NO fue capturada
	 * @param out Archivo de salida
	 * @param pw Texto principal del informe
	 * @throws IOException Si no se puede escribir en la salida
	 */
	public void writeSection(Thread thread, Throwable th, ZipOutputStream out, PrintWriter pw) throws IOException;
}
