/*
 * Tests the histogramn program in two ways: launched through main(), or as an applet with a stub
 * that supplies the parameters. Each test edits the control fields, dispatches button actions on
 * the event queue, waits for the queue to drain and checks the drawing's counts. verifie
 * recomputes the expected bins from the sample. khi2 recovers the painted chi-square text by
 * logging a DebugGraphics wrapper. The frame of each test is kept in f so ferme can dispose it
 * afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;
import javax.swing.DebugGraphics;
import org.junit.After;
import org.junit.Test;

public class histogramnTest
    {
    Frame f;

    @After
    public void ferme( )
        {
        if( f != null ) f.dispose();
        }

    private void attend( ) throws Exception
        {
        // waitForIdle blocks until the event queue is empty, so the events and repaints queued
        // before this call have run when the assertions read the fields.
        new Robot().waitForIdle();
        }

    // le programme tel que main() le lance
    private histogramn demarre( ) throws Exception
        {
        histogramn.main(new String[0]);
        attend();
        // Assumes the frame built by main is the last one getFrames returns, and that the
        // histogramn is its first component.
        Frame fs[] = Frame.getFrames();
        f = fs[fs.length-1];
        return((histogramn)f.getComponent(0));
        }

    // l'applet telle qu'un hôte la lance, avec ses paramètres (nom, valeur, ...)
    private histogramn applet(final String... p) throws Exception
        {
        histogramn h = new histogramn();
        h.setStub(new AppletStub()
            {
            public boolean isActive( ) { return(true); }
            public URL getDocumentBase( ) { return(null); }
            public URL getCodeBase( ) { return(null); }
            public AppletContext getAppletContext( ) { return(null); }
            public void appletResize(int w,int hh) { }
            public String getParameter(String nom)
                {
                // p holds alternating names and values; a name not listed gives null, as a host
                // does for an absent parameter.
                for( int i = 0 ; i < p.length ; i += 2 )
                    {
                    if( p[i].equals(nom) ) return(p[i+1]);
                    }
                return(null);
                }
            });
        // init and start are called by hand before the frame is shown, in the order a host uses.
        h.init(); h.start();
        f = new Frame("histogramn");
        f.add(h);
        f.setSize(500,400);
        f.setVisible(true);
        attend();
        return(h);
        }

    private void clic(final Button b) throws Exception
        {
        // The ActionEvent is dispatched on the event thread, carrying the button label as command,
        // as a real click would.
        EventQueue.invokeAndWait(() -> b.dispatchEvent(
                new ActionEvent(b,ActionEvent.ACTION_PERFORMED,b.getLabel())));
        attend();
        }

    // la ligne khi2 que le dessin trace, ou null
    private String khi2(final histogramn h) throws Exception
        {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Every call on the logging DebugGraphics is written to o, including the quoted text of
        // each drawString; paint then runs synchronously on the event thread.
        DebugGraphics.setLogStream(new PrintStream(o,true));
        EventQueue.invokeAndWait(() ->
            {
            DebugGraphics dg = new DebugGraphics(h.D.g);
            dg.setDebugOptions(DebugGraphics.LOG_OPTION);
            h.D.g = dg;
            h.D.paint(h.D.getGraphics());
            });
        for( String l : o.toString("UTF-8").split("\n") )
            {
            // The text starts after the opening quote and stops at the last quote of the line,
            // leaving for example "khi2 = <value>; 10 degrés de liberté".
            int i = l.indexOf("\"khi2 = ");
            if( i >= 0 ) return(l.substring(i+1,l.lastIndexOf('"')));
            }
        return(null);
        }

    // chaque valeur comptée une fois : sous min, au-dessus de max, ou dans sa classe
    private void verifie(histogramn.dessin D)
        {
        // Expected bin index is ceil((u-min)/(max-min)*nclasses)-1; with min -2, max 2 and 10
        // classes, u = -1.7 gives ceil(0.75)-1 = 0.
        int bas = 0, haut = 0, n[] = new int[D.nclasses];
        for( double u : D.don.valeurs )
            {
            if( u < D.min ) bas++;
            else if( u >= D.max ) haut++;
            else n[(int)Math.ceil((u-D.min)/(D.max-D.min)*D.nclasses)-1]++;
            }
        assertEquals(bas,D.histomin);
        assertEquals(haut,D.histomax);
        // copyOf trims histogramme to nclasses so the comparison covers only the current classes.
        assertArrayEquals(n,Arrays.copyOf(D.histogramme,D.nclasses));
        }

    @Test
    public void histogramme( ) throws Exception
        {
        histogramn h = demarre();
        assertEquals(100,h.D.don.valeurs.length);
        verifie(h.D);
        }

    @Test
    public void ok( ) throws Exception
        {
        histogramn h = demarre();
        // min and max are entered reversed; the test expects them swapped and the field rewritten
        // as "-1.0".
        h.C.tmin.setText("1.5");
        h.C.tmax.setText("-1");
        h.C.tnclasses.setText("4");
        clic(h.C.ok);
        assertEquals(-1.,h.D.min,0.);
        assertEquals(1.5,h.D.max,0.);
        assertEquals(4,h.D.nclasses);
        assertEquals("-1.0",h.C.tmin.getText());
        verifie(h.D);
        // un champ qui n'est pas un nombre garde l'ancienne valeur ; 0 classe devient 1
        h.C.tmin.setText("abc");
        h.C.tnclasses.setText("0");
        clic(h.C.ok);
        assertEquals(-1.,h.D.min,0.);
        assertEquals("-1.0",h.C.tmin.getText());
        assertEquals(1,h.D.nclasses);
        assertEquals("1",h.C.tnclasses.getText());
        verifie(h.D);
        }

    @Test
    public void nv( ) throws Exception
        {
        histogramn h = demarre();
        double avant[] = h.D.don.valeurs;
        h.C.tnvaleurs.setText("37");
        clic(h.C.nv);
        assertNotSame(avant,h.D.don.valeurs);
        assertEquals(37,h.D.don.valeurs.length);
        verifie(h.D);
        // A count of 0 values is raised to 1, and the field shows the corrected value.
        h.C.tnvaleurs.setText("0");
        clic(h.C.nv);
        assertEquals(1,h.D.don.valeurs.length);
        assertEquals("1",h.C.tnvaleurs.getText());
        }

    @Test
    public void table( ) throws Exception
        {
        final histogramn h = demarre();
        // comme au lancement : la table peinte avant que le dessin compte l'échantillon
        EventQueue.invokeAndWait(() ->
            {
            // Zeroing the counts and setting both retrace flags repeats the launch order; the
            // assertion below proves the table still ends up showing the counts the drawing
            // recomputed.
            Arrays.fill(h.D.histogramme,0);
            h.D.retrace = (h.T.retrace = true);
            h.T.paint(h.T.getGraphics());
            h.D.paint(h.D.getGraphics());
            });
        attend();
        String l[] = h.T.ta.getText().split("\n");
        // The defaults min -2, max 2 and 10 classes give a class width of 4/10 = 0.4, bracketed by
        // the two open tails.
        assertEquals("]-inf;-2.0]\t[-2.0;-1.6[\t[-1.6;-1.2[\t[-1.2;-0.8[\t[-0.8;-0.4[\t"
                + "[-0.4;0.0[\t[0.0;0.4[\t[0.4;0.8[\t[0.8;1.2[\t[1.2;1.6[\t[1.6;2.0[\t]2.0;inf[",l[0]);
        String s = h.D.histomin + "\t";
        for( int i = 0 ; i < 10 ; i++ ) s += h.D.histogramme[i] + "\t";
        assertEquals(s + h.D.histomax,l[1]);
        }

    @Test
    public void parametres( ) throws Exception
        {
        histogramn h = applet("min","-1.5","max","3","nclasses","9","nvaleurs","250","affkhi2","OUI");
        assertEquals("-1.5",h.C.tmin.getText());
        assertEquals("3.0",h.C.tmax.getText());
        assertEquals("9",h.C.tnclasses.getText());
        assertEquals("250",h.C.tnvaleurs.getText());
        assertEquals(250,h.D.don.valeurs.length);
        verifie(h.D);
        // khi2 : somme des (effectif - effectif théorique)² / effectif théorique, min et max compris
        histogramn.dessin D = h.D;
        // Expected counts are 250·P(X<min) below, 250·(1−P(X<max)) above, and 250·P between class
        // bounds of width 4.5/9 = 0.5, so class 0 spans -1.5 to -1.0.
        double e = 250 * D.don.normal(D.min);
        double k = (D.histomin-e) * (D.histomin-e) / e;
        e = 250 * (1 - D.don.normal(D.max));
        k += (D.histomax-e) * (D.histomax-e) / e;
        for( int i = 0 ; i < 9 ; i++ )
            {
            e = 250 * D.don.proba(-1.5 + 4.5*i/9,-1.5 + 4.5*(i+1)/9);
            k += (D.histogramme[i]-e) * (D.histogramme[i]-e) / e;
            }
        String s[] = khi2(h).split("; ");
        // substring(7) drops the "khi2 = " prefix; 9 classes plus the two tails give 11 cells, so
        // 10 degrees of freedom.
        assertEquals(k,Double.parseDouble(s[0].substring(7)),1e-9);
        assertEquals("10 degr\u00e9s de libert\u00e9",s[1]);
        }

    @Test
    public void parametresRefuses( ) throws Exception
        {
        histogramn h = applet("min","abc","nclasses","0","nvaleurs","-5","affkhi2","non");
        // Unparsable min and absent max leave the defaults -2 and 2; 0 classes and -5 values are
        // raised to 1, and "non" turns off the khi2 line.
        assertEquals(-2.,h.D.min,0.);
        assertEquals(2.,h.D.max,0.);
        assertEquals(1,h.D.nclasses);
        assertEquals(1,h.D.don.valeurs.length);
        assertNull(khi2(h));
        }

    @Test
    public void normal( ) throws Exception
        {
        // donnees is an inner class, so it needs an enclosing histogramn instance.
        histogramn.donnees d = new histogramn().new donnees(0);
        assertEquals(0.5,d.normal(0.),1e-7);
        // These values are standard normal cumulative probabilities: Φ(1) ≈ 0.8413 and Φ(-1.96) ≈
        // 0.025.
        assertEquals(0.8413447,d.normal(1.),1e-6);
        assertEquals(0.0249979,d.normal(-1.96),1e-6);
        // P(-1<X<1) ≈ 0.6827; reversed or equal bounds must give exactly 0.
        assertEquals(0.6826895,d.proba(-1.,1.),1e-6);
        assertEquals(0.,d.proba(1.,-1.),0.);
        assertEquals(0.,d.proba(1.,1.),0.);
        }
    }
