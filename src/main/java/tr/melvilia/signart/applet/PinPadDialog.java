package tr.melvilia.signart.applet;

import a.a.a.d;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import tr.melvilia.signart.shell.wrapper.Certificate;

/**
 * Dialog that shows the signing certificate and asks the user to enter the PIN.
 *
 */
public final class PinPadDialog extends JDialog
{
    private Certificate certificate;

    private ResourceBundle bundle;
    private Locale locale;

    // Components
    private JLabel messageLabel;
    private JLabel subjectLabel;
    private JLabel titleLabel;
    private JPanel headerPanel;
    private JPanel messagePanel;
    private JButton viewButton;

    private SignArtApplet applet;

    /**
     * Shows only the certificate and a fixed prompt; no PIN is typed in this dialog. There is no
     * timeout, and this class never disposes the dialog itself.
     */
    public PinPadDialog( SignArtApplet ppApplet, boolean modal, Certificate certificate, String msg, Map requestParams )
    {
        // Always non-modal, so show() returns at once and the callback below runs while the dialog
        // is still on screen.
        super( ppApplet.findParentFrame(), false );

        setSize( 362, 190 );

        this.certificate = certificate;
        this.applet = ppApplet;

        initComponents();

        // The label exists only after initComponents has run, so this must follow it.
        subjectLabel.setText(certificate.getSubjectCN());

        setLocationRelativeTo( null );

        /* Display the dialog */
        show();

        // Reports "_ok_" with a null PIN as soon as the dialog appears. msg is passed in the
        // position where PinDialog passes its request id.
        applet.pinDialogCallback( "_ok_", null, msg, requestParams );

    }

    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        headerPanel = new JPanel();
        titleLabel = new JLabel();
        subjectLabel = new JLabel();
        viewButton = new JButton();
        messagePanel = new JPanel();
        messageLabel = new JLabel();

        locale = Locale.getDefault();
        bundle = ResourceBundle.getBundle("tr/melvilia/signart/applet/Bundle", locale);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        setUndecorated(true);
        headerPanel.setBorder(BorderFactory.createEtchedBorder());
        titleLabel.setFont(new Font("Arial", Font.BOLD, 12));
        titleLabel.setText(bundle.getString("dialog_sign_certificate"));

        subjectLabel.setFont(new Font("Arial", Font.PLAIN, 12));

        viewButton.setText(bundle.getString("dialog_sign_view")); // NOI18N
        viewButton.setRequestFocusEnabled(false);
        viewButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                /*
                 * Store cert in temporary directory and show it with windows
                 * built in certificate file viewer.
                 */
                final Certificate cert = certificate;
                // The file must outlive this method because the viewer opens it later, and it is
                // removed only when the JVM exits. Any failure, including running on a platform
                // other than Windows, is swallowed silently.
                try
                {
                    File tmpCert = File.createTempFile("cert", ".cer");
                    tmpCert.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(tmpCert);
                    fos.write( cert.getCertificate().getEncoded() );
                    fos.close();
                    Runtime.getRuntime().exec("rundll32.exe cryptext.dll,CryptExtOpenCER "+tmpCert.getAbsolutePath());
                }
                catch( Exception e )
                {

                }
            }
        });

        d headerPanelLayout = new d(this.headerPanel);
        this.headerPanel.setLayout(headerPanelLayout);
        headerPanelLayout.a(headerPanelLayout.a(1)
            .a(headerPanelLayout.a_6()
                .a_13()
                .a(headerPanelLayout.a(1)
                    .a(2, headerPanelLayout.a_6().
                        a(titleLabel, -1, 222, 32767)
                            .a_11(18, 18, 18)
                            .a(viewButton, -2, 78, -2))
                    .a(subjectLabel, -2, 192, -2))
                .a_13()));
        headerPanelLayout.b(headerPanelLayout.a(1)
            .a(headerPanelLayout.a_6()
                .a_13()
                .a(headerPanelLayout.a(3).a(titleLabel, -2, 18, -2).a(viewButton))
                .a_12(0)
                .a(subjectLabel, -2, 23, -2)
                .a_14(-1, 32767)));

        messagePanel.setBorder(BorderFactory.createEtchedBorder());

        messageLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // getBundle without a locale uses the default locale, so this loads the same bundle as the
        // field above.
        ResourceBundle b = ResourceBundle.getBundle("tr/melvilia/signart/applet/Bundle");
        messageLabel.setText(b.getString("dialog_sign_message_enter_pin"));

        d messagePanelLayout = new d(this.messagePanel);
        this.messagePanel.setLayout(messagePanelLayout);
        messagePanelLayout.a(messagePanelLayout.a(
            1).a(messagePanelLayout.a_6().
                a_13().
                a(messageLabel, -1, -1, 32767).
                    a_13())
                );

                messagePanelLayout.b(messagePanelLayout.a(
                        1).a(messagePanelLayout.a_6().
                            a_13().
            a(messageLabel, -1, 58, 32767).
                a_13()));

        d layout = new d(getContentPane());
        getContentPane().setLayout(layout);
        layout.a(layout.a(
                1).a(layout.a_6().
                    a_13().
                    a(layout.a(
                        1).a(
                            2, messagePanel, -1, -1, 32767).
                            a(2, headerPanel, -1, -1, 32767)).
                            a_13())
                        );
        layout.b(layout.a(1)
            .a(layout.a_6()
                .a_13()
                .a(headerPanel, -2, -1, -2)
                .a_12(0)
                .a(messagePanel, -2, -1, -2)
                .a_14(-1, 32767)));

        pack();
    }//GEN-END:initComponents

}
