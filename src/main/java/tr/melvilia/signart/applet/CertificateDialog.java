/*
 * Shows an undecorated, non-resizable dialog that lists the signing certificates the applet
 * reports, and passes the user's choice back through the applet's selectCertificateCallback. The
 * constructor builds the table and buttons, shows the dialog and starts a background thread that
 * runs run(), which fills the table with the certificates that pass isSigningCertificate. Cancel,
 * OK, or an automatic pick when exactly one certificate qualifies each set result (and
 * selectedCertificate for OK), dispose the dialog and then call the callback, where getResult and
 * getSelectedCertificate can be read. Refresh reruns the load, and View writes the chosen
 * certificate to a temporary file and opens it in an external viewer.
 */
package tr.melvilia.signart.applet;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import tr.melvilia.signart.shell.wrapper.Certificate;

public final class CertificateDialog extends JDialog implements Runnable {
    private final ResourceBundle bundle;
    private final Locale locale;
    private final SignArtApplet applet;
    /**
     * Set only together with result "_ok_", so it stays null after Cancel.
     */
    private Certificate selectedCertificate;
    /**
     * Holds "_ok_" or "_cancel_" once a choice is made; while it is still null, getResult reports
     * "_error_".
     */
    private String result;
    /**
     * Refers to the most recent loading thread; each call to startLoading replaces it with a new
     * thread.
     */
    private Thread worker = null;
    private JButton cancelButton;
    private JButton okButton;
    private JButton refreshButton;
    private JButton viewButton;
    private JLabel label;
    private JScrollPane scrollPane;
    private JTable table;

    public CertificateDialog(final SignArtApplet applet, final boolean modal) {
        // The dialog is created non-modal, so the constructor returns right after starting the
        // load, and the choice arrives later through the callback.
        super(applet.findParentFrame(), false);
        setSize(472, 193);
        this.applet = applet;
        locale = Locale.getDefault();
        bundle = ResourceBundle.getBundle("tr/melvilia/signart/applet/Bundle", locale);
        // Captured so that the anonymous listeners below can reach this dialog's private fields.
        final CertificateDialog certificateDialog = this;
        label = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();
        viewButton = new JButton();
        scrollPane = new JScrollPane();
        table = new JTable();
        refreshButton = new JButton();
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setResizable(false);
        this.setUndecorated(true);
        label.setFont(new Font("Arial", Font.BOLD, 14));
        label.setLabelFor(scrollPane);
        label.setText(bundle.getString("dialog_certificate_certificates"));
        cancelButton.setFont(new Font("Arial", Font.PLAIN, 12));
        cancelButton.setText(bundle.getString("dialog_certificate_cancel"));
        cancelButton.addActionListener(new ActionListener() {
            private CertificateDialog dialog;
            {
                dialog = certificateDialog;
            }

            @Override
            public final void actionPerformed(final ActionEvent evt) {
                dialog.dispose();
                // result is set before the callback runs, so a getResult call made from inside the
                // callback returns "_cancel_" rather than "_error_".
                dialog.result = "_cancel_";
                applet.selectCertificateCallback();
            }
        });

        okButton.setFont(new Font("Arial", Font.PLAIN, 12));
        okButton.setText(bundle.getString("dialog_certificate_ok"));
        okButton.addActionListener(new ActionListener() {
            private CertificateDialog dialog;
            {
                dialog = certificateDialog;
            }

            @Override
            public final void actionPerformed(final ActionEvent evt) {
                final int selectedRow;
                // A negative index means no row is selected, and a message row holds no certificate.
                // The user then gets a warning (message type 2) and the dialog stays open.
                if ((selectedRow = dialog.table.getSelectedRow()) >= 0
                        && dialog.table.getValueAt(selectedRow, 0) instanceof Certificate) {
                    // Follows the same order as Cancel: dispose, set result and certificate, then
                    // call back.
                    dialog.dispose();
                    dialog.result = "_ok_";
                    // Column 0 holds the Certificate object itself, so the selection is read
                    // straight back from the model.
                    dialog.selectedCertificate = (Certificate) dialog.table.getValueAt(selectedRow, 0);
                    applet.selectCertificateCallback();
                } else {
                    JOptionPane.showMessageDialog(null, dialog.bundle.getString("dialog_certificate_warning_select_cert"),
                            dialog.bundle.getString("applet_warning_title"), 2);
                }
            }
        });

        refreshButton.setFont(new Font("Arial", Font.PLAIN, 12));
        refreshButton.setText(bundle.getString("dialog_certificate_refresh"));
        refreshButton.addActionListener(new ActionListener() {
            private CertificateDialog dialog;
            {
                dialog = certificateDialog;
            }

            @Override
            public final void actionPerformed(final ActionEvent evt) {
                // Starts a new worker thread; the Refresh button stays disabled until that load
                // has finished.
                startLoading();
            }
        });

        viewButton.setFont(new Font("Arial", Font.PLAIN, 12));
        viewButton.setText(bundle.getString("dialog_certificate_view"));
        viewButton.addActionListener(new ActionListener() {
            private CertificateDialog dialog;
            {
                dialog = certificateDialog;
            }

            @Override
            public final void actionPerformed(final ActionEvent evt) {
                int selectedRow;
                // Uses the same selection check as OK, so the loading and no-certificate message
                // rows are rejected.
                if ((selectedRow = dialog.table.getSelectedRow()) >= 0
                        && dialog.table.getValueAt(selectedRow, 0) instanceof Certificate) {
                    final Certificate viewedCertificate = (Certificate) dialog.table.getValueAt(selectedRow, 0);

                    try {
                        // The file write and the process launch run inside doPrivileged, so they
                        // are checked against this code's own permissions rather than those of its
                        // callers on the stack.
                        AccessController.doPrivileged(new PrivilegedAction() {
                            private Certificate certificate;
                            {
                                certificate = viewedCertificate;
                            }

                            @Override
                            public final Object run() {
                                try {
                                    File file;
                                    (file = File.createTempFile("cert", ".cer")).deleteOnExit();
                                    final FileOutputStream fileOutputStream;
                                    (fileOutputStream = new FileOutputStream(file)).write(certificate.getCertificate().getEncoded());
                                    fileOutputStream.close();
                                    // Opens the certificate in the Windows certificate viewer
                                    Runtime.getRuntime()
                                            .exec("rundll32.exe cryptext.dll,CryptExtOpenCER " + file.getAbsolutePath());
                                    return file;
                                } catch (IOException e) {
                                    // Either failure prints a stack trace and returns null, and
                                    // the user sees no message.
                                    e.printStackTrace();
                                    return null;
                                } catch (CertificateEncodingException e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }
                        });
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        return;
                    }
                } else {
                    JOptionPane.showMessageDialog(null, dialog.bundle.getString("dialog_certificate_warning_select_cert"),
                            dialog.bundle.getString("applet_warning_title"), 2);
                }
            }
        });

        // The model starts with no rows and three columns, all typed as String and never editable;
        // the headers are replaced below with localized subject, issuer and validity labels.
        table.setModel(new DefaultTableModel(new Object[0][],
                new String[] {"java.lang.Object@188ead0", "java.lang.Object@188ead0", "java.lang.Object@188ead0"}) {
            private Class[] columnClasses;
            private boolean[] cellEditable;
            {
                columnClasses = new Class[] {
                        String.class, String.class, String.class
                };
                cellEditable = new boolean[] { false, false, false };
            }

            @Override
            public final Class getColumnClass(final int columnIndex) {
                // columnIndex must be 0 to 2; any other index throws
                // ArrayIndexOutOfBoundsException.
                return columnClasses[columnIndex];
            }

            @Override
            public final boolean isCellEditable(final int rowIndex, final int columnIndex) {
                return cellEditable[columnIndex];
            }
        });
        scrollPane.setViewportView(table);
        table.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("dialog_certificate_subject"));
        table.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("dialog_certificate_issuer"));
        table.getColumnModel().getColumn(2).setHeaderValue(bundle.getString("dialog_certificate_validity"));
        // Places the label on top, the table at a fixed height of 102 in the middle, and the four
        // buttons in one row aligned on their baseline.
        final GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                                .add(label)
                                .add(scrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .add(layout.createSequentialGroup()
                                        .add(okButton)
                                        .addPreferredGap(LayoutStyle.RELATED)
                                        .add(cancelButton)
                                        .addPreferredGap(LayoutStyle.RELATED)
                                        .add(refreshButton)
                                        .addPreferredGap(LayoutStyle.RELATED)
                                        .add(viewButton)))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(label)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(scrollPane, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE)
                        .add(18, 18, 18)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(okButton)
                                .add(cancelButton)
                                .add(refreshButton)
                                .add(viewButton))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        // pack sizes the dialog to the layout and overrides the earlier setSize; passing null to
        // setLocationRelativeTo centres it on the screen.
        this.pack();
        this.setLocationRelativeTo(null);
        this.show();
        // Loading starts after the dialog is shown, so the user sees the loading row while
        // applet.getCertificates runs on the worker thread.
        this.startLoading();
        // While the dialog is visible, losing focus brings it back to the front, which keeps the
        // undecorated dialog above other windows.
        this.addWindowFocusListener(new WindowFocusListener() {
            private CertificateDialog dialog = CertificateDialog.this;

            @Override
            public final void windowGainedFocus(final WindowEvent e) {
            }

            @Override
            public final void windowLostFocus(final WindowEvent e) {
                final JDialog dialog;
                if ((dialog = this.dialog).isVisible()) {
                    dialog.show();
                    dialog.toFront();
                }
            }
        });
    }

    @Override
    public final void run() {
        final long startTime = System.currentTimeMillis();
        // The button is disabled here as well as in startLoading, and it is enabled again only
        // after the rows are filled.
        refreshButton.setEnabled(false);
        final DefaultTableModel model = (DefaultTableModel) table.getModel();
        // Removing row 0 until the table is empty clears the rows of any earlier load before the
        // placeholder is added.
        while (0 < model.getRowCount()) {
            model.removeRow(0);
        }
        // This placeholder has a single cell whose column 0 is a String, which OK and View reject.
        model.addRow(new Object[] { bundle.getString("dialog_certificate_getting_certificates") });
        // The call blocks only this worker thread; the placeholder row is removed once it returns.
        final List certificates = applet.getCertificates();
        model.removeRow(0);
        final List<Certificate> list = new LinkedList<Certificate>();
        for (final Certificate certificate : (List<Certificate>) certificates) {
            // The log below counts the unfiltered list: for example, if 3 certificates come back
            // and 1 qualifies, the dialog picks that one and closes by itself, and the log still
            // reports 3.
            if (isSigningCertificate(certificate)) {
                list.add(certificate);
                // Each row holds the certificate (shown in the subject column), the issuer CN and
                // the valid-from value.
                model.addRow(new Object[] { certificate, certificate.getIssuerCN(),
                        certificate.getValidFrom() });
            }
        }
        refreshButton.setEnabled(true);
        // When no certificate qualifies, a message row is shown and the dialog stays open for
        // Refresh or Cancel; when exactly one qualifies, it is chosen without user action using
        // the same steps as OK.
        if (list.isEmpty()) {
            model.addRow(new Object[] { bundle.getString("dialog_certificate_no_certificate") });
        } else if (list.size() == 1) {
            this.dispose();
            result = "_ok_";
            selectedCertificate = list.get(0);
            applet.selectCertificateCallback();
        }

        final long endTime = System.currentTimeMillis();
        AppLog.log(1, "SignArtApplet found " + certificates.size() + " certificates. Elapsed Time: "
                + (endTime - startTime) + " ms.", null);
    }

    /**
     * Accepts a certificate only if it has a key usage extension with bit 0 (digitalSignature)
     * set, and it also either carries the qcStatements extension or lists the given extended key
     * usage OID.
     */
    private static boolean isSigningCertificate(final Certificate certificate) {
        if (certificate == null) {
            return false;
        }

        if (certificate.getCertificate() == null) {
            return false;
        }
        if (certificate.getCertificate().getKeyUsage() == null) {
            return false;
        }
        if (!certificate.getCertificate().getKeyUsage()[0]) {
            return false;
        }

        // A parsing failure is logged at level 2 and treated as having no extended key usage, so
        // the qcStatements check can still accept the certificate.
        List extendedKeyUsage = null;
        try {
            extendedKeyUsage = certificate.getCertificate().getExtendedKeyUsage();
        } catch (CertificateParsingException e) {
            AppLog.log(2, "SignArtApplet cannot get extendedKeyUsage.", e);
        }

        // qcStatements extension (qualified certificate)
        if (certificate.getCertificate().getExtensionValue("1.3.6.1.5.5.7.1.3") != null) {
            return true;
        }
        if (extendedKeyUsage != null && extendedKeyUsage.contains("2.16.792.1.2.1.1.5.7.50.1")) {
            return true;
        }

        return false;
    }

    /**
     * Each call starts a fresh thread that runs run(); Refresh is disabled first and is enabled
     * again only by the load itself.
     */
    private void startLoading() {
        refreshButton.setEnabled(false);
        (worker = new Thread(this)).start();
    }

    public final Certificate getSelectedCertificate() {
        return this.selectedCertificate;
    }

    /**
     * Callers never receive null: they get "_error_" until a choice has been made.
     */
    public final String getResult() {
        if (this.result != null) {
            return this.result;
        }
        return "_error_";
    }
}
