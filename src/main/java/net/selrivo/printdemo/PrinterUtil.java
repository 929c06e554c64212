package net.selrivo.printdemo;

import android.content.*;
import android.os.IBinder;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.service.PrinterService;

/**
 * Holds the printer SDK service's binder, which the connect and send jobs use.
 */
public class PrinterUtil implements ServiceConnection {
    private static final PrinterUtil INSTANCE = new PrinterUtil();

    private IMyBinder myBinder;

    public static PrinterUtil getInstance() {
        return INSTANCE;
    }

    /** Binds the service; the binder is there once Android has connected it. */
    public void init(Context context) {
        Context app = context.getApplicationContext();
        app.bindService(new Intent(app, PrinterService.class), this, Context.BIND_AUTO_CREATE);
    }

    public IMyBinder getMyBinder() {
        return myBinder;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        myBinder = (IMyBinder) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        myBinder = null;
    }
}
