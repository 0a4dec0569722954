/*
 * Shows an undecorated, non-modal dialog with the signing certificate's subject, a View button and
 * a fixed message asking for the PIN. The dialog has no input controls. The constructor builds and
 * shows the dialog and then at once calls the applet's pinDialogCallback with "_ok_" and a null
 * PIN, so the applet goes on while the dialog stays open. The only action inside the dialog is
 * opening the certificate in the external viewer.
 */
package tr.melvilia.signart.applet;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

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
    /**
     * Its subject CN fills the header, and View writes its encoded form to a temporary file.
     */
    private Certificate certificate;

    /**
     * Loaded in initComponents for the default locale. It supplies the title and the View label.
     */
    private ResourceBundle bundle;
    private Locale locale;

    // Components
    private JLabel messageLabel;
    private JLabel subjectLabel;
    private JLabel titleLabel;
    private JPanel headerPanel;
    private JPanel messagePanel;
    private JButton viewButton;

    /**
     * Supplies the owner frame and receives the single callback made by the constructor.
     */
    private SignArtApplet applet;

    /**
     * Creates the dialog non-modal, owned by the applet's parent frame, and shows it before the
     * callback is made, so it is on screen while the applet handles that call.
     */
    public PinPadDialog( SignArtApplet ppApplet, boolean modal, Certificate certificate, String msg, Map requestParams )
    {
        super( ppApplet.findParentFrame(), false );

        // pack() at the end of initComponents replaces this starting size with the layout's
        // preferred size.
        setSize( 362, 190 );

        this.certificate = certificate;
        this.applet = ppApplet;

        initComponents();

        // Runs after initComponents, because subjectLabel is null before that call.
        subjectLabel.setText(certificate.getSubjectCN());

        setLocationRelativeTo( null );

        /* Display the dialog */
        show();

        // Sends a success result with a null PIN. msg takes the argument position that PinDialog
        // fills with its request id, and requestParams is passed through unchanged.
        applet.pinDialogCallback( "_ok_", null, msg, requestParams );

    }

    /**
     * Creates the header and message panels, loads the texts and lays both panels out with
     * GroupLayout. The closing pack() sets the window size, and the constructor relies on
     * subjectLabel existing after this call.
     */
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
        // With no title bar, the dialog offers no close button of its own.
        setUndecorated(true);
        headerPanel.setBorder(BorderFactory.createEtchedBorder());
        titleLabel.setFont(new Font("Arial", Font.BOLD, 12));
        titleLabel.setText(bundle.getString("dialog_sign_certificate"));

        subjectLabel.setFont(new Font("Arial", Font.PLAIN, 12));

        viewButton.setText(bundle.getString("dialog_sign_view")); // NOI18N
        viewButton.setRequestFocusEnabled(false);
        // Writes the certificate to a temporary .cer file and opens it in the external viewer.
        // Unlike the View action in PinDialog, this runs without doPrivileged, and every exception
        // is caught and ignored, so a failed open shows nothing to the user.
        viewButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                /*
                 * Store cert in temporary directory and show it with windows
                 * built in certificate file viewer.
                 */
                final Certificate cert = certificate;
                try
                {
                    // The temporary file is removed when the JVM exits, and the viewer process is
                    // not waited for.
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

        GroupLayout headerPanelLayout = new GroupLayout(this.headerPanel);
        this.headerPanel.setLayout(headerPanelLayout);
        // Same header as PinDialog, except that the title can stretch from 222 pixels to fill the
        // wider dialog, with the 78 pixel View button on its right.
        headerPanelLayout.setHorizontalGroup(headerPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(headerPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(headerPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, headerPanelLayout.createSequentialGroup().
                        add(titleLabel, GroupLayout.DEFAULT_SIZE, 222, Short.MAX_VALUE)
                            .add(18, 18, 18)
                            .add(viewButton, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE))
                    .add(subjectLabel, GroupLayout.PREFERRED_SIZE, 192, GroupLayout.PREFERRED_SIZE))
                .addContainerGap()));
        headerPanelLayout.setVerticalGroup(headerPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(headerPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(headerPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(titleLabel, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE).add(viewButton))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(subjectLabel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        messagePanel.setBorder(BorderFactory.createEtchedBorder());

        // The message is bold and centred, and its panel has an etched border like the header's.
        messageLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // This second lookup gives no locale, so getBundle again uses the default locale. The text
        // comes from the dialog_sign_message_enter_pin key.
        ResourceBundle b = ResourceBundle.getBundle("tr/melvilia/signart/applet/Bundle");
        messageLabel.setText(b.getString("dialog_sign_message_enter_pin"));

        GroupLayout messagePanelLayout = new GroupLayout(this.messagePanel);
        this.messagePanel.setLayout(messagePanelLayout);
        // The message label stretches across the panel width between the container gaps.
        messagePanelLayout.setHorizontalGroup(messagePanelLayout.createParallelGroup(
            GroupLayout.LEADING).add(messagePanelLayout.createSequentialGroup().
                addContainerGap().
                add(messageLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).
                    addContainerGap())
                );

                // Vertically, the label prefers 58 pixels and can grow to fill the panel.
                messagePanelLayout.setVerticalGroup(messagePanelLayout.createParallelGroup(
                        GroupLayout.LEADING).add(messagePanelLayout.createSequentialGroup().
                            addContainerGap().
            add(messageLabel, GroupLayout.DEFAULT_SIZE, 58, Short.MAX_VALUE).
                addContainerGap()));

        // Both panels are right-aligned and stretch to the same width, and the header sits above
        // the message panel.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(
                GroupLayout.LEADING).add(layout.createSequentialGroup().
                    addContainerGap().
                    add(layout.createParallelGroup(
                        GroupLayout.LEADING).add(
                            GroupLayout.TRAILING, messagePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).
                            add(GroupLayout.TRAILING, headerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).
                            addContainerGap())
                        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(headerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(messagePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        pack();
    }//GEN-END:initComponents

}
