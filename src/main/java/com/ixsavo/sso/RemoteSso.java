/*
 * Defines a Binder interface with two string getters plus its Stub and Proxy, in the usual AIDL
 * pattern. A client passes an IBinder to asInterface and gets either the local object or a Proxy.
 * The Proxy writes the interface token and a transaction code into a Parcel. On the serving side,
 * onTransact checks the token and dispatches the code to the matching getter. Both sides must
 * agree on the descriptor string and on the code order.
 */
package com.ixsavo.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteSso extends IInterface{
    public String getPrimary() throws RemoteException;

    public String getSecondary() throws RemoteException;
    
  public abstract class Stub extends Binder implements RemoteSso{
	  public static RemoteSso asInterface(IBinder obj) {
          if (obj == null) {
              return null;
          }
          // Returns the object itself when the binder lives in this process, so calls skip
          // parceling; otherwise every call goes through a Proxy.
          IInterface iin = obj.queryLocalInterface("com.sina.sso.RemoteSSO");
          if (((iin != null) && (iin instanceof RemoteSso))) {
              return ((RemoteSso) iin);
          }
          return new RemoteSso.Stub.Proxy(obj);
      }
	  
	  @Override
	  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException {
	  	switch (code) {
			// Answers the framework's descriptor query with the same string that asInterface and
			// the Proxy use.
			case INTERFACE_TRANSACTION: {
                reply.writeString("com.sina.sso.RemoteSSO");
                return true;
			}
			case IBinder.FIRST_CALL_TRANSACTION: {
		         // enforceInterface throws SecurityException when the caller's token differs,
		         // before getPrimary runs.
		         data.enforceInterface("com.sina.sso.RemoteSSO");
		         String _result = this.getPrimary();
		         reply.writeNoException();
		         reply.writeString(_result);
		         return true;
		     }
		     // Code FIRST_CALL_TRANSACTION + 1 maps to getSecondary; the Proxy must send this
		     // exact offset.
		     case IBinder.FIRST_CALL_TRANSACTION + 1: {
		         data.enforceInterface("com.sina.sso.RemoteSSO");
		         String _result = this.getSecondary();
		         reply.writeNoException();
		         reply.writeString(_result);
		         return true;
		     }
	  	}
	  	return super.onTransact(code, data, reply, flags);
	  }
	  
	  private static final class Proxy implements RemoteSso {
		  private IBinder mRemote;
		  Proxy(IBinder remote){
			  mRemote = remote;
		  }
		  
		  @Override
		  public final IBinder asBinder() {
	          return mRemote;
	      }
		  
		  @Override
		  public final String getPrimary() throws RemoteException {
	          Parcel _data = Parcel.obtain();
	          Parcel _reply = Parcel.obtain();
	          String _result;
	          try {
	              _data.writeInterfaceToken("com.sina.sso.RemoteSSO");
	              mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
	              // readException rethrows any exception that the remote side wrote in place of
	              // writeNoException.
	              _reply.readException();
	              _result = _reply.readString();
	          }
	          finally {
	              _reply.recycle();
	              _data.recycle();
	          }
	          return _result;
		  }
		  
		  @Override
		  public final String getSecondary() throws RemoteException {
	          Parcel _data = Parcel.obtain();
	          Parcel _reply = Parcel.obtain();
	          String _result;
	          
	          try {
	              _data.writeInterfaceToken("com.sina.sso.RemoteSSO");
	              mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, _data, _reply, 0);
	              _reply.readException();
	              _result = _reply.readString();
	          }
	          finally {
	              _reply.recycle();
	              _data.recycle();
	          }
	          return _result;
	     }
		  
	  }
  }
  
}
