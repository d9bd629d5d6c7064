/*
 * Runs one command-line SAF-T job, chosen by the operation parameter. The constructor inspects the
 * input file's audit version and compression, works out the converted-file path and seeds the
 * shared SaftContext configuration, so it must complete before process reads that configuration
 * back. process opens the optional output file, checks service availability and client version,
 * and rejects disallowed periods. It then calls validate, which may analyse the file and stream a
 * converted copy before running the validator alongside a progress thread. A valid file is then
 * either uploaded through sendFile or summarised, and each outcome goes to the listener, and to
 * the output file when one is set, as an XML response string.
 */
package pt.at.factemicli.cmdProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

import pt.at.factemicli.wsAutenticaUtil.Authenticator;
import pt.at.factemicli.wsAutenticaUtil.CertificateEnvironment;

import unnamed.FileNames;
import unnamed.CliListener;
import unnamed.StringUtil;
import unnamed.ElapsedTimer;
import unnamed.SaftSchemaException;
import unnamed.TotalsMismatchException;
import unnamed.ServiceUnavailableException;
import unnamed.SaftFormatException;
import unnamed.SaftVersion;
import unnamed.SaftSender;
import unnamed.ProgressSource;
import unnamed.SaftContext;
import unnamed.Messages;
import unnamed.SaftAnalyser;
import unnamed.SaftTotals;
import unnamed.SaftValidator;
import unnamed.LegacySaftTotals;
import unnamed.PeriodRules;
import unnamed.TotalsWarnings;
import unnamed.TotalsPrinter;
import unnamed.TextWrapper;
import unnamed.SaftFileInspector;

public class SaftBatchProcessor {
  /**
   * Appended to the upload endpoint to form the send URL. The default endpoint ends in a slash, so
   * the default send URL has two slashes, and that is the exact string sendFile matches for the
   * production environment.
   */
  private static final String ENVIAR_ACTION_PATH = "/enviarSaftAppletNovo.action";

	/**
	 * Error template: {0} is the numeric code and {1} the message, inserted as given, which is why
	 * handleError escapes XML characters in parser messages before formatting.
	 */
	private MessageFormat errorFormat = new MessageFormat("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> <response code=\"{0}\"><errors><error>{1}</error></errors></response>");
	/**
	 * Success template filled, in order, with code 200, invoice count, credit total, debit total
	 * and input file name, by the validate-only branch of process and by buildSummaryValues.
	 */
	private MessageFormat successFormat = new MessageFormat("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> <response code=\"{0}\"><totalFaturas>{1}</totalFaturas><totalCreditos>{2}</totalCreditos><totalDebitos>{3}</totalDebitos><nomeFicheiro>{4}</nomeFicheiro></response>");

	CliListener listener;
	/**
	 * Set only when an output-file parameter is given; each response printed to the listener is
	 * also written here, and process closes it in its finally block.
	 */
	private Writer outputWriter;
	/**
	 * Set only in send mode, to the analysed or copied upload file; while it stays null, validate
	 * skips analysis.
	 */
	private File convertedFile = null;
	private File inputFile = null;
	private SaftValidator validator;
	private SaftAnalyser analyser;
	private SaftSender sender;
	private VersionChecker versionChecker;
	private SaftVersion saftVersion;
	/**
	 * Both flags come from the operation in initialize: sendMode only for ENVIAR, validateMode for
	 * VALIDAR or ENVIAR, so sending implies validation first.
	 */
	private boolean sendMode = true;
	private boolean validateMode = true;
	/**
	 * Result of validate; while false, process skips sending, the summary and listener.finish, and
	 * deletes the converted file.
	 */
	private boolean fileValid = false;
	/**
	 * When true, validate skips analysis and process copies the input unchanged to the converted
	 * file before sending.
	 */
	private boolean inputCompressed = false;
	private String auditFileVersion = null;

	private Map params;
	/**
	 * Elapsed validation milliseconds, set only after validator.validate returns normally, and
	 * sent to the server as a form field.
	 */
	private String validationTime;
	/**
	 * Read at the start of validate and later sent as a form field in sendFile.
	 */
	private String xmlVersion;

	private static final int SUCCESS_CODE = 200;


	/**
	 * Codes placed in the error template's code attribute: -3 for parser errors, -6 for schema,
	 * format or converted-file errors, -8 when the input and converted paths match, and -666 for
	 * period, send and general validation failures.
	 */
	private static final int SAX_ERROR_CODE = -3;
	private static final int TYPE_ERROR_CODE = -6;
	private static final int SAFT_ERROR_CODE = -7;
	private static final int SAME_FILE_CODE = -8;
	private static final int AUTH_ERROR_CODE = -9;
	private static final int SERVER_ERROR_CODE = -666;
	private static final int OK_CODE = 200;
	private static final int REDIRECT_CODE = 302;

	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 120000;

	private static final String CODE_KEY = "code";
	private static final String ERROR_KEY = "error";
	private static final String TOTAL_INVOICES_KEY = "totalFaturas";
	private static final String TOTAL_CREDITS_KEY = "totalCreditos";
	private static final String TOTAL_DEBITS_KEY = "totalDebitos";
	private static final String WARNING_KEY = "warning";
	private static final String FILE_ID_KEY = "idFicheiro";
	private static final String CREATED_DATE_KEY = "createdDate";

	/**
	 * Stores the arguments and runs initialize at once, so the input is inspected and SaftContext
	 * configured before process can be called; initialize's exceptions propagate from here.
	 */
	public SaftBatchProcessor(Map params, CliListener listener) throws IOException, ParserConfigurationException, XMLStreamException, SAXException {
		this.listener = listener;
		this.params = params;
		initialize();
	}

	/**
	 * Derives the mode flags, reads the input's audit-file version and compression to pick
	 * saftVersion, chooses the converted-file path in send mode, and passes a config map of
	 * endpoint, validation level, issuer, file location, year, month and operation to
	 * SaftContext.initialize for later calls to read back.
	 */
	private void initialize() throws IOException, ParserConfigurationException, XMLStreamException, SAXException {
		Map<String, String> configMap = new HashMap<String, String>();
		Operation operation = Operation.fromValue((String)params.get(Parameter.OPERACAO));
		listener.setOperation(operation.getDescription());
		validateMode = operation.equals(Operation.VALIDAR) || operation.equals(Operation.ENVIAR);
		sendMode = operation.equals(Operation.ENVIAR);
		File input = new File((String) params.get(Parameter.FILE_INPUT));
		inputFile = input;
		listener.print(MessageFormat.format("Ficheiro selecionado: {0}", input.getAbsolutePath()));

		// Version and compression flag together select saftVersion, which later drives the legacy
		// checks, the validator version and the converted-file suffix.
		auditFileVersion = SaftFileInspector.readAuditFileVersion(input);
		inputCompressed = SaftFileInspector.isCompressed(input);
		saftVersion = SaftFileInspector.resolveVersion(inputCompressed, auditFileVersion);
		if (sendMode){
			String convertedFileStr = "";
			// An explicit converted-file parameter wins; otherwise the name is built beside the
			// input from its base name, the version's file suffix and its extension.
			if (!StringUtil.isEmpty(((String) params.get(Parameter.FILE_CONVERTED)), true)){
				convertedFile = new File((String) params.get(Parameter.FILE_CONVERTED));
			}else{
				String path = "";
				// A bare file name has no parent, so no directory prefix is added and the
				// converted file resolves against the working directory.
				if (!StringUtil.isEmpty(input.getParent(), true)){
					path = input.getParent() + File.separator;
				}
				convertedFileStr = path + FileNames.baseName(input.getName()) + saftVersion.getFileSuffix() + FileNames.extension(input.getName());
				convertedFile = new File(convertedFileStr);
			}
		}
		// Without an endpoint parameter the built-in default is used; its trailing slash matters
		// for the environment check in sendFile.
		if (!StringUtil.isEmpty(((String) params.get(Parameter.END_POINT)), true)){
			configMap.put("uploadEndpoint",(String) params.get(Parameter.END_POINT));
		}else{
			configMap.put("uploadEndpoint", "https://faturas.portaldasfinancas.gov.pt/");
		}
		// Validation level defaults to 2 when the parameter is absent or blank.
		if (!StringUtil.isEmpty(((String) params.get(Parameter.NIVEL_VALIDACAO)), true)){
			configMap.put("validationLevel",(String) params.get(Parameter.NIVEL_VALIDACAO));
		}else{
			configMap.put("validationLevel","2");
		}
		// Only the part of the NIF parameter before the first slash becomes the issuer; see
		// extractIssuer.
		configMap.put("emitente", extractIssuer((String) params.get(Parameter.NIF)));
		configMap.put("localizacaoFicheiro",(String) params.get(Parameter.FILE_INPUT));
		configMap.put("ano",(String) params.get(Parameter.ANO));
		configMap.put("mes", StringUtil.padLeft((String) params.get(Parameter.MES), 2));
		configMap.put("operacao",(String) params.get(Parameter.OPERACAO));
		SaftContext.initialize(configMap);
	}

	final void process() throws IOException, KeyManagementException, NoSuchAlgorithmException, ParseException {
		try {
			Map<String, String> configMap = SaftContext.getInstance().getConfig();
			// Opened before any check, so the responses of every early return below also reach the
			// file.
			if (!StringUtil.isEmpty(((String) params.get(Parameter.FILE_OUTPUT)), true)){
				outputWriter = new OutputStreamWriter(new FileOutputStream((String) params.get(Parameter.FILE_OUTPUT)), "ISO-8859-1");
			}
			// A null list of unavailable years is taken as the service being down and aborts with
			// ServiceUnavailableException, which leaves process after the finally block closes the
			// output; otherwise the list is stored in the shared config.
			AvailabilityChecker checker = new AvailabilityChecker(CliListener.getClientInfo(), configMap.get("uploadEndpoint"));
			String yearsNotAvailble = checker.getUnavailableYears();
			if (yearsNotAvailble==null){
				throw new ServiceUnavailableException("Servi\u00e7o temporariamente indispon\u00edvel. Por favor tente mais tarde.");
			}else{
				configMap.put("anosIndisponiveis", yearsNotAvailble);
			}
			// The client check uses saftVersion's version; on failure the response code is the
			// failure reason's exit code and the message ends with the latest version and a
			// period.
			versionChecker = new VersionChecker(CliListener.getClientInfo(), configMap.get("uploadEndpoint"), saftVersion.getVersion());
			if (!versionChecker.checkVersion()){
				String errorMsg = versionChecker.getFailureReason().getMessage() + versionChecker.getLatestVersion() + ".";
				String output = errorFormat.format(new String[]{String.valueOf(versionChecker.getFailureReason().getExitCode()), errorMsg});
				if (outputWriter != null){
					outputWriter.write(output);
				}
				listener.print(output);
				return;
			}
			if (sendMode){
				// The converted file is opened for writing during validation, which would truncate
				// the input if both resolved to the same absolute path, so that case is refused
				// with code -8 before anything is written.
				if( convertedFile != null && inputFile != null
						&& inputFile.getAbsolutePath().equals(convertedFile.getAbsolutePath())){
					String output = errorFormat.format(new String[]{String.valueOf(SAME_FILE_CODE), "O ficheiro resumido n\u00e3o pode ser o mesmo que o ficheiro seleccionado para envio."});
					if (outputWriter != null){
						outputWriter.write(output);
					}
					listener.print(output);
					return;
				}
			}
			if (validateMode){

				boolean validatePeriod = true;
				// Year and month must parse as integers; any other value throws
				// NumberFormatException out of process.
				int year = Integer.parseInt((String) params.get(Parameter.ANO));
				int month = Integer.parseInt((String) params.get(Parameter.MES));
				// Legacy versions are refused from July 2017 on: 2017/06 passes, while 2017/07 or
				// any 2018 period fails. Otherwise any year before 2014, such as 2013, is refused.
				// Both refusals use code -666 and end process without validating.
				if ((year > 2017 || year == 2017 && month >= 7) && saftVersion.isLegacy()){
          String output = errorFormat.format(new String[]{String.valueOf(SERVER_ERROR_CODE), Messages.VERSION_NOT_ALLOWED.format(new Object[]{auditFileVersion})});
          if (outputWriter != null){
            outputWriter.write(output);
          }
          listener.print(output);
          validatePeriod = false;
				}else if (year < 2014){
					String output = errorFormat.format(new String[]{String.valueOf(SERVER_ERROR_CODE), Messages.YEAR_NOT_ALLOWED.format(null)});
					if (outputWriter != null){
						outputWriter.write(output);
					}
					listener.print(output);
					validatePeriod = false;
				}
				if (!validatePeriod){
					return;
				}

				// The validator is created only here, so it stays null in runs that skip
				// validation.
				validator = SaftContext.getInstance().createValidator(configMap, saftVersion.getVersion(), sendMode);
				fileValid = validate(inputFile);
			}
			if (fileValid){
				if (sendMode){
					// Compressed input is never analysed in validate, so no converted file exists
					// yet; the input is copied to it unchanged through file channels so the upload
					// below has a file at convertedFile.
					if (inputCompressed){
						File src = inputFile;
						File dest = convertedFile;
						FileInputStream inStream = null;
						FileOutputStream outStream = null;
						FileChannel inChannel = null;
						FileChannel outChannel = null;
						try{
							inStream = new FileInputStream(src);
							outStream = new FileOutputStream(dest);
							inChannel = inStream.getChannel();
							outChannel = outStream.getChannel();
							outChannel.transferFrom(inChannel, 0, inChannel.size());
						}finally{
							if (inStream != null) inStream.close();
							if (outStream != null) outStream.close();
							if (inChannel != null) inChannel.close();
							if (outChannel != null) outChannel.close();
						}
					}
					String endPoint = configMap.get("uploadEndpoint")+ENVIAR_ACTION_PATH;
					listener.print(new StringBuilder("Endpoint:").append(endPoint).toString());
					// For HTTPS endpoints a TLS context with default key and trust managers
					// becomes the JVM-wide default socket factory for HttpsURLConnection,
					// affecting every later HTTPS connection in the process.
					if (endPoint.startsWith("https")){
						SSLContext sc = SSLContext.getInstance("TLS");
				    sc.init(null, null, null);
				    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
					}
					sendFile(convertedFile, endPoint);
				}else{
					String[] strings;
					// Legacy totals supply count, credit and debit directly; newer totals take the
					// invoice count from declared totals but credit and debit from calculated
					// totals.
					if (saftVersion.isLegacy()){
						LegacySaftTotals totals = ((LegacySaftTotals)validator.getTotals());
						strings = new String[]{String.valueOf(SUCCESS_CODE),
								String.valueOf(totals.getNumberOfEntries()),
								totals.getTotalCredit().toString(),
								totals.getTotalDebit().toString(),
								inputFile.getName()};
					}else{
						SaftTotals totals = ((SaftTotals)validator.getTotals());
						strings = new String[]{String.valueOf(SUCCESS_CODE),
								String.valueOf(totals.getDeclaredTotals().getSalesInvoices().getNumberOfEntries()),
								totals.getCalculatedTotals().getSalesInvoices().getTotalCredit().toString(),
								totals.getCalculatedTotals().getSalesInvoices().getTotalDebit().toString(),
								inputFile.getName()};
					}
					String output = successFormat.format(strings);
					if (outputWriter != null){
						outputWriter.write(output);
					}
					listener.print(output);
				}
			}else{
				// A converted file that analysis may already have written is deleted when
				// validation failed or was skipped; the result of delete is not checked.
				if (convertedFile != null){
					convertedFile.delete();
				}
			}
		}finally{
			if (outputWriter != null){
				outputWriter.close();
			}
		}
		// finish is reported only for a valid file and only after the output writer is closed;
		// early returns and exceptions skip it.
		if (fileValid){
			listener.finish();
		}
	}

	/**
	 * Returns the text before the first slash, so "123/4" gives "123" and a value without a slash
	 * is returned whole; a blank or null value gives null, which is stored as the issuer.
	 */
	private static String extractIssuer(String nif){
		if (StringUtil.isEmpty(nif, true)){
			return null;
		}
		return nif.split("/")[0];
	}

	/**
	 * Reads the XML version, optionally analyses the input and streams the converted file, then
	 * runs the validator while a progress thread runs. Returns true for a valid file, for a legacy
	 * file whose totals mismatch, or when the user confirms a non-strict mismatch before the
	 * deadline; other failures are reported as XML errors and return false.
	 */
	private boolean validate(File input) throws IOException, ParseException{
		OutputStream outputStream = null;
		  final Map<String, String> configMap = SaftContext.getInstance().getConfig();
      final ProgressReporter valWorker = new ProgressReporter(this, validator, "A validar...");
      try{
        // Any failure reading the XML version goes to handleError and stops validation before
        // either thread starts.
        xmlVersion = validator.readXmlVersion(input);
      }catch(Exception anEx){
        handleError(anEx);
        return false;
      }
      // Analysis runs only when a converted file is wanted and the input is not compressed, that
      // is, in send mode with uncompressed input.
      if (convertedFile != null && !inputCompressed){
        analyser = new SaftAnalyser(saftVersion, configMap);
        final ProgressReporter animation = new ProgressReporter(this, analyser, "A analisar ficheiro...");
        Thread analyserThread = new Thread(animation);
        ElapsedTimer analyseTime = new ElapsedTimer();
        try{
          analyserThread.start();
          analyseTime.start();
          // analyse runs on the calling thread; the extra thread only reports progress and is
          // interrupted in finally whether analysis succeeds or fails.
          analyser.analyse(input);
          analyseTime.stop();
          listener.print(new StringBuilder("SAFT file is analysed. Analyse Time (in milliseconds): ")
          	.append(analyseTime.getElapsed()).toString());
        } catch (Exception e) {
          String errorMsg = "Ocorreu um erro ao tentar ler o ficheiro.";
          // A SaftFormatException supplies its own message, anything else the generic read-error
          // text; both use code -6.
          if (e instanceof SaftFormatException){
            final SaftFormatException te = (SaftFormatException) e;
            errorMsg = te.getMessage();
          }
          final String output = errorFormat.format(new String [] {String.valueOf(TYPE_ERROR_CODE), errorMsg});
          if (outputWriter != null){
            outputWriter.write(output);
          }
          listener.print(output);
          listener.logError("", e);
          return false;
        } finally {
          analyserThread.interrupt();
        }
        // The returned stream stays open while validation runs and is closed on the exit paths
        // below; null means writing failed and was already reported.
        outputStream = writeConvertedFile();
        if (outputStream == null){
          return false;
        }
        // Only analysed inputs hand the analyser to the validator; in validate-only mode the
        // validator works from the input alone.
        validator.setAnalyser(analyser);
      }
      final Thread validatorThread = new Thread(valWorker);
      try{
        ElapsedTimer validateTime = new ElapsedTimer();
        validatorThread.start();
        validateTime.start();
        // The timer measures only the validator call; a TotalsMismatchException from this block
        // takes the dedicated branch below, anything else goes to handleError.
        validator.validate(input);
        validateTime.stop();
        validationTime = String.valueOf(validateTime.getElapsed());
        if (saftVersion.isLegacy()){
          listener.print(MessageFormat.format("File is valid. Validation Time (in milliseconds): {0}", validationTime));
        }else{
          SaftTotals totals = (SaftTotals) validator.getTotals();
          String nrSalesInvoices = new BigDecimal(totals.getDeclaredTotals()
              .getSalesInvoices().getNumberOfEntries()).toString();
          String nrPaymentReceipts = new BigDecimal(totals.getDeclaredTotals()
              .getPayments().getNumberOfEntries()).toString();
          String nrWorkingDocuments = new BigDecimal(totals.getDeclaredTotals()
              .getWorkingDocuments().getNumberOfEntries()).toString();
          // Total documents is the sum of declared counts, e.g. 10 invoices, 3 working documents
          // and 2 receipts give 15, while the per-type counts and amounts printed alongside come
          // from control totals.
          String totalNrDocuments = String.valueOf(Integer.parseInt(nrSalesInvoices) + Integer.parseInt(nrWorkingDocuments) + Integer.parseInt(nrPaymentReceipts));
          String totalAmountSalesInvoices = new BigDecimal(
              totals.getControlTotals().getSalesInvoices().getNumberOfEntries())
              .toString();
          String totalAmountPaymentReceipts = new BigDecimal(
              totals.getControlTotals().getPayments()
              .getNumberOfEntries()).toString();
          String totalAmountWorkingDocuments = new BigDecimal(
              totals.getControlTotals()
              .getWorkingDocuments().getNumberOfEntries()).toString();
          BigDecimal totalSIDebit = totals.getControlTotals().getSalesInvoices()
              .getTotalDebit();
          BigDecimal totalSICredit = totals.getControlTotals().getSalesInvoices()
              .getTotalCredit();
          BigDecimal totalWDDebit = totals.getControlTotals().getWorkingDocuments()
              .getTotalDebit();
          BigDecimal totalWDCredit = totals.getControlTotals().getWorkingDocuments()
              .getTotalCredit();
          BigDecimal totalPRDebit = totals.getControlTotals().getPayments()
              .getTotalDebit();
          BigDecimal totalPRCredit = totals.getControlTotals().getPayments()
              .getTotalCredit();
          Object[] args = {totalNrDocuments, totalAmountSalesInvoices,
              totalSIDebit, totalSICredit,
              totalAmountWorkingDocuments, totalWDDebit, totalWDCredit,
              totalAmountPaymentReceipts, totalPRDebit, totalPRCredit};
          listener.print(new StringBuilder("\n\t\t\t\t\t").append(Messages.VALIDATION_SUMMARY.format(args)).toString());
				}
			} catch(TotalsMismatchException tfe){
				// Legacy versions accept a mismatch and count the file as valid; newer versions
				// print calculated against declared totals with warning texts that depend on
				// whether the version enforces strict totals.
				Date dataAtual = new Date();
				if (!saftVersion.isLegacy()){
					validatorThread.interrupt();
					Date dataLimite = TotalsWarnings.getConfirmationDeadline();
					String erroFacturasEmitidas = TotalsWarnings.getInvoicesMessage(saftVersion.isStrictTotals());
					String erroPagamentos = TotalsWarnings.getPaymentsMessage(saftVersion.isStrictTotals());
					SaftTotals totals = (SaftTotals) validator.getTotals();
					System.out.println("");
					System.out.println(erroFacturasEmitidas + "\n");
					TotalsPrinter.print(totals.getCalculatedTotals(), totals.getDeclaredTotals());
					System.out.println(erroPagamentos + "\n");
					// Before the deadline and without strict totals the user may still confirm the upload
					if (!saftVersion.isStrictTotals() && !dataAtual.after(dataLimite)){
						// The answer decides the result directly: yes lets process continue to
						// send or summarise, no makes validation fail.
						boolean confirmacao = askConfirmation(erroPagamentos);
						validatorThread.interrupt();
		        if (outputStream != null){
		          try{
		            outputStream.close();
		          }catch(IOException fe){
		            listener.logError("", fe);
		          }
		        }
			      return confirmacao;
					}else{
	          validatorThread.interrupt();
	          if (outputStream != null){
	            try{
	              outputStream.close();
	            }catch(IOException fe){
	              listener.logError("", fe);
	            }
	          }
	          return false;
					}
				} else {
					validatorThread.interrupt();
          if (outputStream != null){
            try{
              outputStream.close();
            }catch(IOException fe){
              listener.logError("", fe);
            }
          }
					return true;
				}
      }catch(Exception anEx){
        handleError(anEx);
        validatorThread.interrupt();
        if (outputStream != null){
          try{
          	outputStream.close();
          }catch(IOException fe){
          	listener.logError("", fe);
          }
        }
        return false;
      }finally{
        validatorThread.interrupt();
        if (outputStream != null){
          try{
            outputStream.close();
          }catch(IOException fe){
            listener.logError("", fe);
          }
        }
      }
      // Reached only when validation finished without an exception.
      validatorThread.interrupt();
      if (outputStream != null){
      	try{
      		outputStream.close();
      	}catch(IOException fe){
      		listener.logError("", fe);
      	}
      }
      return true;
	}

	/**
	 * Reads lines until the answer is S or N in either case, reprinting the options and the prompt
	 * after any other text. Closing the Scanner also closes System.in, so later console reads in
	 * this process get no input; if input ends, nextLine throws and the exception leaves validate.
	 */
	private static boolean askConfirmation(String entrada){
		Scanner keyboard = new Scanner(System.in);
		try {
			while (true) {
				String mystr = keyboard.nextLine();

				System.out.println("\n");
				if ("S"
						.equalsIgnoreCase(mystr)) {
					return true;
				} else if ("N".equalsIgnoreCase(mystr)) {
					return false;
				} else {
					System.out.println("Resposta inválida. Opções possiveis:\n");
					System.out.println("- s (sim)");
					System.out.println("- n (não)\n");
					System.out.println(entrada + "\n");
				}
			}
		} finally {
			keyboard.close();
		}
	}

	/**
	 * Builds form fields from the shared config and this run's versions and timing, authenticates
	 * to get request headers, and posts the file while a progress thread runs. The server's reply
	 * is passed on unchanged; any exception becomes a -666 error response instead of propagating.
	 */
	private void sendFile(File f, String endPoint) throws IOException{
		final Map<String, String> configMap = SaftContext.getInstance().getConfig();
		Map<String, String> inputMap = new HashMap<String, String>();
		sender = SaftContext.getInstance().createSender();
		inputMap.put("ano", configMap.get("ano"));
		inputMap.put("mes", configMap.get("mes"));
		inputMap.put("versaoSaft", saftVersion.getVersion());
		inputMap.put("validationTime", validationTime);
		inputMap.put("versaoCliente", versionChecker.getVersionNumber());
		inputMap.put("versaoXML", xmlVersion);

		final CertificateEnvironment where;
		// Only the exact default send URL, with its double slash, selects the production
		// certificate environment; any endpoint parameter, even one naming the same host without
		// the trailing slash, selects the test environment.
		if ("https://faturas.portaldasfinancas.gov.pt//enviarSaftAppletNovo.action".equals(endPoint)){
		  where = CertificateEnvironment.PROD;
		}else{
			where = CertificateEnvironment.TESTES;
		}

		String nif = (String) params.get(Parameter.NIF);
		String password = (String) params.get(Parameter.PASSWORD);
		Authenticator authenticator = new Authenticator(listener, nif, password, where);
		Map<String, String> parameters = authenticator.getHeaders();
		// The authenticator's headers are extended with the upload origin, and the test flag is
		// added whenever the TESTE key is present, whatever its value.
		parameters.put("OrigemUpload", "BATCH_CLIENT");

		if (params.containsKey(Parameter.TESTE))
			parameters.put("UploadTeste", "true");

		final ProgressReporter sendWorker = new ProgressReporter(this, sender, "A enviar...");
		Thread senderThread = new Thread(sendWorker);
		try{
			ElapsedTimer sendTime = new ElapsedTimer();
			senderThread.start();
			sendTime.start();
			Map<String, Object> result = sender.send(endPoint, f, inputMap, parameters);
			sendTime.stop();
			listener.print(new StringBuilder("SAFT file sent time (in milliseconds): ")
				.append(String.valueOf(sendTime.getElapsed())).toString());
			if (outputWriter != null){
				// The reply under the key response is cast to String for the file and printed as
				// is to the listener.
				outputWriter.write((String) result.get("response"));
			}
			listener.print(result.get("response"));
		}catch (Exception e){
			String output = errorFormat.format(new String [] {String.valueOf(SERVER_ERROR_CODE), "Ocorreu um erro ao enviar o ficheiro."});
			// A SAXException gets the message about reading the server's reply rather than the one
			// about sending.
			if (e instanceof SAXException){
				output = errorFormat.format(new String [] {String.valueOf(SERVER_ERROR_CODE), "Ocorreu um erro ao receber a resposta do servidor."});
			}
			if (outputWriter != null){
				outputWriter.write(output);
			}
			listener.print(output);
			listener.print(e.getMessage());
			listener.logException(e);
		}finally{
			// Stops the progress thread whether the upload succeeded or failed.
			senderThread.interrupt();
		}
	}

	/**
	 * Uses long arithmetic before truncating to int: 250 of 1000 gives 25%, 999 of 1000 gives 99%,
	 * and a total of 0 prints 0% instead of dividing by zero.
	 */
	void printProgress(ProgressSource source, String task) {
    long total = source.getTotal();
    long current = source.getCurrent();
    int progress = 0;

    if (total != 0) {
        progress = (int) ((current * 100) / total);
    }
   listener.print(task + " " + progress + "%");
	}

	/**
	 * Prints the same text as validate's success path: the timing line for legacy versions,
	 * otherwise the summary of declared and control totals.
	 */
	private void printValidationDetails() {
		if (saftVersion.isLegacy()){
      listener.print(MessageFormat.format("File is valid. Validation Time (in milliseconds): {0}", validationTime));
    }else{
      SaftTotals totals = (SaftTotals) validator.getTotals();
      String nrSalesInvoices = new BigDecimal(totals.getDeclaredTotals()
          .getSalesInvoices().getNumberOfEntries()).toString();
      String nrPaymentReceipts = new BigDecimal(totals.getDeclaredTotals()
          .getPayments().getNumberOfEntries()).toString();
      String nrWorkingDocuments = new BigDecimal(totals.getDeclaredTotals()
          .getWorkingDocuments().getNumberOfEntries()).toString();
      String totalNrDocuments = String.valueOf(Integer.parseInt(nrSalesInvoices) + Integer.parseInt(nrWorkingDocuments) + Integer.parseInt(nrPaymentReceipts));
      String totalAmountSalesInvoices = new BigDecimal(totals.getControlTotals().getSalesInvoices()
          .getNumberOfEntries()).toString();
      String totalAmountPaymentReceipts = new BigDecimal(totals.getControlTotals().getPayments()
          .getNumberOfEntries()).toString();
      String totalAmountWorkingDocuments = new BigDecimal(totals.getControlTotals().getWorkingDocuments()
          .getNumberOfEntries()).toString();
      BigDecimal totalSIDebit = totals.getControlTotals().getSalesInvoices()
          .getTotalDebit();
      BigDecimal totalSICredit = totals.getControlTotals().getSalesInvoices()
          .getTotalCredit();
      BigDecimal totalWDDebit = totals.getControlTotals().getWorkingDocuments()
          .getTotalDebit();
      BigDecimal totalWDCredit = totals.getControlTotals().getWorkingDocuments()
          .getTotalCredit();
      BigDecimal totalPRDebit = totals.getControlTotals().getPayments()
          .getTotalDebit();
      BigDecimal totalPRCredit = totals.getControlTotals().getPayments()
          .getTotalCredit();
      Object[] args = {totalNrDocuments, totalAmountSalesInvoices,
          totalSIDebit, totalSICredit,
          totalAmountWorkingDocuments, totalWDDebit, totalWDCredit,
          totalAmountPaymentReceipts, totalPRDebit, totalPRCredit};
      listener.print(new StringBuilder("\n\t\t\t\t\t").append(Messages.VALIDATION_SUMMARY.format(args)).toString());
		}
	}

	/**
	 * The version rule is checked before the year rule, so a period failing both gets only the
	 * version error; PeriodRules decides each test.
	 */
	private boolean checkPeriod() throws IOException {
		int year = Integer.parseInt((String) params.get(Parameter.ANO));
		int month = Integer.parseInt((String) params.get(Parameter.MES));
		if (!PeriodRules.isVersionAllowed(year, month, saftVersion)){
			writeInvalidOperation();
			return false;
		}
		if (!PeriodRules.isYearAllowed(year)){
			writeInvalidPeriod();
			return false;
		}
		return true;
	}

	/**
	 * Code -666 response with the year-not-allowed message, written to file and listener.
	 */
	private void writeInvalidPeriod() throws IOException {
    String output = errorFormat.format(new String [] {String.valueOf(SERVER_ERROR_CODE), Messages.YEAR_NOT_ALLOWED.format(null)});
    if (outputWriter != null){
      outputWriter.write(output);
    }
    listener.print(output);
  }

	/**
	 * Code -666 response naming the input's audit-file version.
	 */
	private void writeInvalidOperation() throws IOException {
    String output = errorFormat.format(new String [] {String.valueOf(SERVER_ERROR_CODE), Messages.VERSION_NOT_ALLOWED.format(
    		new Object[]{auditFileVersion})});
    if (outputWriter != null){
      outputWriter.write(output);
    }
    listener.print(output);
  }

	/**
	 * The same five values go to both file and listener, formatted once for each.
	 */
	private void writeSummary() throws IOException {
		String[] strings = buildSummaryValues();
		if (outputWriter != null){
			outputWriter.write(successFormat.format(strings));
		}
		listener.print(successFormat.format(strings));
	}

	/**
	 * Same values as the validate-only branch of process; totals are read from the validator, so
	 * validation must already have run.
	 */
	private String[] buildSummaryValues() {
		String[] strings;
		if (saftVersion.isLegacy()){
			LegacySaftTotals totals = (LegacySaftTotals)validator.getTotals();
			strings = new String[]{String.valueOf(SUCCESS_CODE),
					String.valueOf(totals.getNumberOfEntries()),
					totals.getTotalCredit().toString(),
					totals.getTotalDebit().toString(),
					inputFile.getName()};
		}else{
			SaftTotals totals = (SaftTotals)validator.getTotals();
			strings = new String[]{String.valueOf(SUCCESS_CODE),
					String.valueOf(totals.getDeclaredTotals().getSalesInvoices().getNumberOfEntries()),
					totals.getCalculatedTotals().getSalesInvoices().getTotalCredit().toString(),
					totals.getCalculatedTotals().getSalesInvoices().getTotalDebit().toString(),
					inputFile.getName()};
		}
		return strings;
	}

	/**
	 * Returns the upload endpoint plus the action path, after installing the default TLS socket
	 * factory for HTTPS endpoints.
	 */
	private String configureEndpoint(Map<String, String> configMap)
			throws KeyManagementException, NoSuchAlgorithmException {
		String endPoint = configMap.get("uploadEndpoint")+ENVIAR_ACTION_PATH;
		listener.print(new StringBuilder("Endpoint:").append(endPoint).toString());
		if (endPoint.startsWith("https")){
			setupTls();
		}
		return endPoint;
	}

	/**
	 * Compares absolute path strings and is false when either file is null, as convertedFile is
	 * outside send mode.
	 */
	private boolean isSameFile() {
		return convertedFile != null && inputFile != null
				&& inputFile.getAbsolutePath().equals(convertedFile.getAbsolutePath());
	}

	private void writeSameFileError() throws IOException {
		String output = errorFormat.format(new String [] {String.valueOf(SAME_FILE_CODE), "O ficheiro resumido n\u00e3o pode ser o mesmo que o ficheiro seleccionado para envio."});
		if (outputWriter != null){
			outputWriter.write(output);
		}
		listener.print(output);
	}

	/**
	 * Message is the failure reason's text followed by the latest version and a period, with the
	 * reason's exit code as response code.
	 */
	private void writeUploadError() throws IOException {
		String errorMsg = versionChecker.getFailureReason().getMessage() + versionChecker.getLatestVersion() + ".";
		String output = errorFormat.format(new String[]{String.valueOf(versionChecker.getFailureReason().getExitCode()), errorMsg});
		if (outputWriter != null){
			outputWriter.write(output);
		}
		listener.print(output);
	}

	private void openOutput() throws IOException {
		if (!StringUtil.isEmpty((String) params.get(Parameter.FILE_OUTPUT), true)){
			// Written as ISO-8859-1 to match the encoding both response templates declare.
			outputWriter = new OutputStreamWriter(new FileOutputStream((String) params.get(Parameter.FILE_OUTPUT)), "ISO-8859-1");
		}
	}

	/**
	 * Maps an exception to a code and message: IOException gets a read-error text,
	 * SaftFormatException its message with pipes turned to commas and wrapped at 65 characters,
	 * SAXException its escaped message with code -3, or -6 for a SaftSchemaException; anything
	 * else keeps the generic text and -666. The response is written and the exception logged.
	 */
	private void handleError(Exception anEx) throws IOException {
		String msgErro = "Ocorreu um erro ao validar o ficheiro.";
		int cod = SERVER_ERROR_CODE;
		if (anEx instanceof IOException){
			msgErro = "Ocorreu um erro ao tentar ler o ficheiro.";
		}else if (anEx instanceof SaftFormatException){
			final String errorStr = anEx
					.getMessage();
			msgErro = new StringBuilder("O ficheiro seleccionado não está de acordo com o formato exigido.\nEste erro poderá indicar que o formato do ficheiro que pretende validar é diferente do seleccionado.\nErro: ")
					.append(TextWrapper.wrap(StringUtil.replace(errorStr, "|", ","), 65, "\n"))
					.toString();
		}else if (anEx instanceof SAXException){
			// Ampersands are escaped first so the entities added for < and > are not escaped
			// again: "a<b&c" becomes "a&lt;b&amp;c".
			msgErro = StringUtil.replace(StringUtil.replace(StringUtil.replace(anEx.getMessage(), "&", "&amp;"), "<", "&lt;"), ">", "&gt;");
			cod = SAX_ERROR_CODE;
			if (anEx instanceof SaftSchemaException){
				cod = TYPE_ERROR_CODE;
			}
		}
		final String output = errorFormat.format(new String[]{String.valueOf(cod), msgErro});
    if (outputWriter != null){
      outputWriter.write(output);
    }
    listener.print(output);
    listener.logError("", anEx);
	}

	/**
	 * Opens the converted file and lets the analyser write into it, returning the still-open
	 * stream for the caller to close. On failure the stream is closed, a -6 error is reported and
	 * null is returned.
	 */
	private OutputStream writeConvertedFile() throws IOException{
		OutputStream outputStream = null;
		try{
			outputStream = new FileOutputStream(convertedFile);
      analyser.writeTo(outputStream);
    } catch (Exception anEx) {
      if (outputStream!=null){
      	try{
          outputStream.close();
      	}catch(IOException fe){
      		listener.logError("", fe);
      	}
      }
      final String output = errorFormat.format(new String[]{String.valueOf(TYPE_ERROR_CODE), "Ocorreu um erro ao tentar escrever o ficheiro convertido."});
  		if (outputWriter != null){
  			outputWriter.write(output);
  		}
  		listener.print(output);
      listener.logError("", anEx);
      return null;
    }
		return outputStream;
	}

	/**
	 * Prints a heading, calculated against declared totals, then the options text, for newer
	 * versions whose totals are SaftTotals.
	 */
	private void printValidationResult(String summary, String options) {
		SaftTotals totals = (SaftTotals) validator.getTotals();
		System.out.println("");
		System.out.println(summary + "\n");
		TotalsPrinter.print(totals.getCalculatedTotals(), totals.getDeclaredTotals());
		System.out.println(options + "\n");
	}

	/**
	 * Stores the unavailable years in the given config map, or throws ServiceUnavailableException
	 * when the checker returns null.
	 */
	private static void fetchUnavailableYears(Map<String, String> configMap) {
		AvailabilityChecker checker = new AvailabilityChecker(CliListener.getClientInfo(), configMap.get("uploadEndpoint"));
		String yearsNotAvailble = checker.getUnavailableYears();
		if (yearsNotAvailble==null){
			throw new ServiceUnavailableException("Servi\u00e7o temporariamente indispon\u00edvel. Por favor tente mais tarde.");
		}else{
			configMap.put("anosIndisponiveis", yearsNotAvailble);
		}
	}

	/**
	 * Initialising with null managers uses the default key and trust material; the resulting
	 * factory becomes the JVM-wide default for HttpsURLConnection.
	 */
	private static void setupTls() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sc = SSLContext.getInstance("TLS");
    sc.init(null, null, null);
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	/**
	 * Throws as soon as it runs, so any instance that exists came from the public constructor.
	 */
	private SaftBatchProcessor() {
		throw new IllegalStateException("Static");
	}
}
