/*
 * Draws normally distributed random samples, sorts them into equal-width classes over [min, max),
 * and draws the histogram with the expected normal counts over it. It can also print a chi-square
 * statistic, and a text table lists the interval bounds and counts. The canvas, the control panel
 * and the table share state through fields they read and write on each other directly. The buttons
 * change the canvas fields and set retrace flags. The canvas re-bins the samples during paint and
 * then tells the table to rebuild its text.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

public class histogramn extends Applet
    {
    static final long serialVersionUID = 180207L;
    controles C;
    dessin D;
    table T;

    /**
     * Reads an integer applet parameter and keeps the default n if it is missing or does not
     * parse. The result is clamped to at least 1, so "0" or "-5" gives 1.
     */
    private int gpn( String p , int n )
        {
        try {
            n = Integer.parseInt(getParameter(p));
            }
        catch(NumberFormatException nfe) {}
        catch(NullPointerException npe) {}
        return(Math.max(n,1));
        }

    /**
     * Same fallback as gpn, but for doubles and with no clamping, so a negative or reversed range
     * passes through unchanged.
     */
    private double gpd( String p , double d )
        {
        try {
            d = Double.parseDouble(getParameter(p));
            }
        catch(NumberFormatException nfe) {}
        catch(NullPointerException npe) {}
        return(d);
        }
    
    public void init( )
        {
        boolean affkhi2 = false;

        try {
            // True only for "oui" in any letter case; a missing parameter throws inside the try
            // and leaves false.
            affkhi2 = getParameter("affkhi2").toLowerCase().equals("oui");
            }
        catch(NumberFormatException nfe) {}
        catch(NullPointerException npe) {}
        setLayout(new BorderLayout());
        D = new dessin(
                gpd("min",-2.),
                gpd("max",+2.),
                gpn("nclasses",10),
                gpn("nvaleurs",100),
                affkhi2);
        // The table is built before the controls because the control panel needs both the canvas
        // and the table.
        T = new table(D);
        C = new controles(D,T);
        this.add(C,BorderLayout.NORTH);
        this.add(D,BorderLayout.CENTER);
        this.add(T,BorderLayout.SOUTH);
        }

    public void destroy( ) 
        {
        remove(D);
        remove(C);
        remove(T);
        }

    public String getAppletInfo( )
        {
        return("histogrammes par p. Durand");
        }

    protected class dessin extends Canvas
        {
        static final long serialVersionUID = 180207L;
        Image img;
        Graphics g;
        int w,h,hmax;
        int nclasses,nvaleurs;
        int histomin,histomax;
        /**
         * Count per class; histomin and histomax count samples below min and at or above max, and
         * hmax is the largest class count, used as the vertical scale.
         */
        int histogramme[];
        /**
         * Lower bound of each class: with min -2, max 2 and 10 classes this is -2, -1.6, ..., 1.6.
         */
        double ref[];
        int arrond = 2;
        double min,max;
        double darrond = 1e2;
        boolean retrace;
        boolean affkhi2;
        String surl;
        String message;
        donnees don;
        
        public dessin(double vmin,double vmax,int tclasse,int valeurs,boolean khi2)
            {
            min = vmin; max = vmax; nclasses = tclasse;
            nvaleurs = valeurs; affkhi2 = khi2;
            don = new donnees(nvaleurs);
            init();
            }

        /**
         * Arrays are reallocated only when they must grow, so they can be longer than nclasses;
         * every loop stops at nclasses.
         */
        private void init( )
            {
            if( histogramme == null || nclasses > histogramme.length )
                {
                histogramme = new int[nclasses];
                ref = new double[nclasses];
                }
            for( int i = 0 ; i < nclasses ; i++ )
                {
                histogramme[i] = 0;
                ref[i] = min + (max-min) * i / nclasses;
                }
            hmax = 0;
            retrace = true;
            }

        private String sarrondi(double v)
            {
            // With darrond 1e2 this keeps two decimals, e.g. 0.123456 becomes 0.12.
            if( arrond > 0 ) v = Math.round(v*darrond) / darrond;
            return(Double.toString(v));
            }

        /**
         * Calls paint directly without the default clearing of the component first.
         */
        public void update(Graphics g)
            {
            paint(g);
            }
        
        public void message(Graphics g,String str)
            {
            g.setColor(Color.black);
            g.drawString(str,10,10);
            }

        private void painthisto(Graphics g)
            {
            int x,y;
            double z;
            g.setColor(Color.black);
            g.drawRect(0,0,w-1,h-1);
            g.setColor(Color.blue);
            // Integer bar width, e.g. 500 px and 10 classes gives 50 px; leftover pixels on the
            // right stay empty.
            x = w / nclasses;
            // Scales counts so that hmax maps to h-100 pixels, leaving headroom above the tallest
            // bar.
            z = (double)(h-100) / hmax;
            for( int i = 0 ; i < nclasses ; i++ )
                {
                y = (int)(z * histogramme[i]);
                g.drawRect(x * i,h-y-1,x,y+1);
                }
            g.setColor(Color.black);
            // Labels the height of the tallest bar with its count.
            y = h - (int)(z * hmax) - 1;
            g.drawString(Integer.toString(hmax),0,y);
            g.drawLine(20,y,40,y);
            }

        public void paint(Graphics graphics)
            {
            int x;
            double z,u;
            // The off-screen image is created on first paint and again on each resize, and the
            // table is flagged so its text matches the new state.
            if( img == null ||
                w != getSize().width || h != getSize().height )
                {
                w = getSize().width;
                h = getSize().height;
                img = createImage(w,h);
                this.g = img.getGraphics();
                if( histogramn.this.T != null )
                    {
                    histogramn.this.T.retrace = true;
                    }
                }
            // Sample count as a double, reused below to turn probabilities into expected counts.
            z = don.valeurs.length;
            if( retrace )
                {
                retrace = false;
                hmax = 0;
                histomin = histomax = 0;
                // Re-bins all samples only when retrace is set; otherwise the counts from the last
                // pass are drawn again.
                for( int i = 0 ; i < z ; i++ )
                    {
                    u = don.valeurs[i];
                    if( u < min )
                        {
                        histomin++;
                        }
                    else if( u >= max )
                        {
                        histomax++;
                        }
                    else
                        {
                        // Stops at the first lower bound not below u, so the class is x-1: u =
                        // -1.7 with bounds -2, -1.6 breaks at x = 1 and lands in class 0. A value
                        // above every bound ends the loop at nclasses and goes into the last
                        // class.
                        for( x = 0 ; x < nclasses ; x++ )
                            {
                            if( u <= ref[x] ) break;
                            }
                        histogramme[--x]++;
                        if( histogramme[x] > hmax )
                            {
                            hmax = histogramme[x];
                            }
                        }
                    // The image is cleared and redrawn after each sample, so the histogram is seen
                    // growing one value at a time.
                    g.setColor(Color.white);
                    g.fillRect(0,0,w,h);
                    painthisto(g);
                    graphics.drawImage(img,0,0,this);
                    }
                // Counts just changed, so the table must rebuild its text.
                histogramn.this.T.retrace = true;
                histogramn.this.T.repaint();
                }
            g.setColor(Color.yellow);
            x = w / nclasses;
            double echelle = (double)(h-100) / hmax;
            // effectifs théoriques de la loi normale
            for( int i = 0 ; i < nclasses ; i++ )
                {
                // Expected count of class [a, b) is n times (F(b) - F(a)), drawn in yellow on the
                // same scale as the bars. For n = 100 and [0, 0.4), F(0.4) - F(0) is about 0.155,
                // so about 15.5.
                u = echelle * z * don.proba(
                        min + (max-min) * i / nclasses,
                        min + (max-min) * (i+1) / nclasses);
                g.drawRect(x * i,h-(int)u-1,x,(int)u+1);
                }
            painthisto(g);
            // Pearson statistic over the two tails and every class. Each term is (observed - n·p)²
            // / p, and the sum is divided by n at the end, which equals the sum of (O - E)² / E.
            if( affkhi2 )
                {
                u = don.normal(min);
                u = histomin - u * z;
                u = u * u / don.normal(min);
                double gauche = u;
                u = 1 - don.normal(max);
                u = histomax - u * z;
                u = u * u / (1-don.normal(max));
                gauche += u;
                for( int i = 0 ; i < nclasses ; i++ )
                    {
                    double p = don.proba(
                            min + (max-min) * i / nclasses,
                            min + (max-min) * (i+1)/nclasses);
                    u = histogramme[i] - p * z;
                    u = u * u / p;
                    gauche += u;
                    }
                g.drawString(
                        "khi2 = "
                        + (gauche/z)
                        + "; " + Integer.toString(nclasses+1)
                        + " degr\u00e9s de libert\u00e9",
                        0,10);
                }
            graphics.drawImage(img,0,0,this);
            }
        }

    protected class controles extends Panel implements ActionListener
        {
        static final long serialVersionUID = 180207L;
        dessin D;
        table T;
        Font f;
        Button ok,nv;
        TextField tmin,tmax,tnclasses,tnvaleurs;
        
        private Label ajoutlbl(String i)
            {
            Label r = new Label(i);
            r.setBackground(Color.lightGray);
            r.setFont(f);
            return(r);
            }

        private TextField ajouttf(int i)
            {
            TextField r = new TextField(Integer.toString(i));
            r.setFont(f);
            return(r);
            }

        private TextField ajouttfd(double i)
            {
            TextField r = new TextField(new Double(i).toString());
            r.setFont(f);
            return(r);
            }

        private Button ajoutb(String i)
            {
            Button b = new Button(i);
            b.setFont(f);
            b.addActionListener(this);
            return(b);
            }

        public controles(dessin D,table T)
            {
            super();
            this.D = D;
            this.T = T;
            setLayout(new FlowLayout());
            setBackground(Color.lightGray);
            f = new Font("Arial",Font.PLAIN,10);
            add(ajoutlbl("min"));
            add(tmin = ajouttfd(D.min));
            add(ajoutlbl("max"));
            add(tmax = ajouttfd(D.max));
            add(ajoutlbl("classes"));
            add(tnclasses = ajouttf(D.nclasses));
            add(ok = ajoutb("Ok"));
            add(ajoutlbl("donn\u00e9es"));
            add(tnvaleurs = ajouttf(D.nvaleurs));
            add(nv = ajoutb("NV"));
            }

        /**
         * NV also draws a fresh sample of the requested size. Both buttons then reread min, max
         * and the class count and reset the bins through D.init, so Ok re-bins the existing
         * sample. Text that does not parse keeps the previous value, and each field is rewritten
         * with the value actually used.
         */
        public void actionPerformed(ActionEvent ev)
            {
            Object source = ev.getSource();
            double d;
            if( source == ok || source == nv )
                {
                if( source == nv )
                    {
                    try {
                        D.nvaleurs = Integer.parseInt(tnvaleurs.getText());
                        }
                    catch(NumberFormatException nfe) {}
                    if( D.nvaleurs <= 0 ) D.nvaleurs = 1;
                    tnvaleurs.setText(Integer.toString(D.nvaleurs));
                    D.don = new donnees(D.nvaleurs);
                    }
                try {D.min = new Double(tmin.getText()).doubleValue();}
                catch(NumberFormatException nfe) {}
                try {D.max = new Double(tmax.getText()).doubleValue();}
                catch(NumberFormatException nfe) {}
                // Swaps a reversed range so that min never exceeds max.
                if( D.min > D.max )
                    {
                    d = D.min; D.min = D.max; D.max = d;
                    }
                tmin.setText(new Double(D.min).toString());
                tmax.setText(new Double(D.max).toString());
                try {D.nclasses = Integer.parseInt(tnclasses.getText());}
                catch(NumberFormatException nfe) {}
                if( D.nclasses <= 0 ) D.nclasses = 1;
                tnclasses.setText(Integer.toString(D.nclasses));
                D.init();
                }
            // Forces both the canvas and the table to recompute on their next paint.
            D.retrace = (T.retrace = true);
            D.repaint();
            T.repaint();
            }
        }

    protected class table extends Panel
        {
        static final long serialVersionUID = 180207L;
        TextArea ta;
        dessin D;
        boolean retrace;
        
        public table(dessin P)
            {
            super();
            D = P;
            setLayout(new FlowLayout());
            setBackground(Color.lightGray);
            this.add(ta = new TextArea("",3,50,TextArea.SCROLLBARS_HORIZONTAL_ONLY));
            retrace = false;
            }

        /**
         * The text is rebuilt only when retrace is set. It has two tab-separated rows: interval
         * labels from ]-inf;min] through ]max;inf[, then the matching counts, with histomin first
         * and histomax last.
         */
        public void paint(Graphics g)
            {
            if( retrace )
                {
                retrace = false;
                String s = "]-inf;" + D.sarrondi(D.min) + "]\t";
                for( int i = 0 ; i < D.nclasses ; i++ )
                    {
                    s += "[" + D.sarrondi(D.min + (D.max-D.min)*i/D.nclasses) + ";"
                             + D.sarrondi(D.min + (D.max-D.min)*(i+1)/D.nclasses) + "[\t";
                    }
                s += "]" + D.sarrondi(D.max) + ";inf[\n"
                        + Integer.toString(D.histomin) + "\t";
                for( int i = 0 ; i < D.nclasses ; i++ )
                    {
                    s += Integer.toString(D.histogramme[i]) + "\t";
                    }
                s += Integer.toString(D.histomax);
                ta.setText(s);
                }
            }
        }

    protected class donnees
        {
        static final long serialVersionUID = 180207L;
        double valeurs[];
        Random rnd = new Random();

        // tirage gaussien par Box-Muller, deux valeurs par tirage
        public donnees(int taille)
            {
            valeurs = new double[taille];
            int i = 0;
            while(i < taille)
                {
                // Box-Muller step: the radius is sqrt(-2 ln U1) and the angle is 2π·U2, and the
                // sine and cosine give two independent standard normal values.
                double x = Math.sqrt(-2 * Math.log(rnd.nextDouble()));
                double y = 2 * Math.PI * rnd.nextDouble();
                valeurs[i++] = x * Math.sin(y);
                // For an odd size the cosine value of the last pair is dropped.
                if( i < taille ) valeurs[i++] = x * Math.cos(y);
                }
            }

        public double proba( double a , double b )
            {
            // Probability of [a, b) under the standard normal; an empty or reversed interval gives
            // 0.
            return(a<b?(normal(b)-normal(a)):0.);
            }

        // approximation polynomiale de la fonction de répartition normale
        public double normal(double x)
            {
            final double a[] = {0.319382,-0.356564,1.781478,-1.821256,1.330274};
            double u,y,z;
            
            // Returns exactly one half near zero.
            if( Math.abs(x) < 1e-7 )
                {
                return(+0.5);
                }
            else
                {
                // The upper tail for |x| is the normal density z times a five-term polynomial in
                // u, and the inner loop builds u to the power j+1.
                u = 1. / (1. + 0.2316419 * Math.abs(x));
                z = .39894228 * Math.exp(- x * x / 2);
                y = 0;
                for( int j = 0 ; j < 5 ; j++ )
                    {
                    double v = u;
                    for( int i = 0 ; i < j ; i++ )
                        {
                        v *= u;
                        }
                    y += a[j] * v;
                    }
                y = z * y;
                // By symmetry the tail is the result for negative x, and one minus the tail for x
                // at or above zero.
                if( x >= 0 ) y = 1 - y;
                }
            return(y);
            }
        }

    /**
     * Runs the applet as a stand-alone 500×400 window, calling init and start by hand since no
     * browser does it.
     */
    public static void main(String args[ ])
        {
        histogramn his = new histogramn( );
        his.init(); his.start();
        Frame f = new Frame("histogramn");
        f.addWindowListener(new fermer());
        f.add(his);
        f.setSize(500,400);
        f.setVisible(true);
        }

    protected final static class fermer extends WindowAdapter
        {
        public void windowClosing(WindowEvent e)
            {
            // Closing the window ends the whole JVM.
            System.exit(0);
            }
        }
    }
