/*
 * Concrete platform that supplies DeviceImpl and UserImpl through the factory hooks of
 * BaseClientPlatformImpl, and casts the base accessors back to the public Device and User
 * interfaces.
 */
package com.jaltatia.clientplatform.impl;

import android.app.Activity;
import android.content.Context;

import com.jaltatia.clientplatform.api.ClientPlatform;
import com.jaltatia.clientplatform.api.Device;
import com.jaltatia.clientplatform.api.User;

/**
 * <h3>ClientPlatformImpl</h3>
 * <p>Implementation of the {@link ClientPlatform} interface. Used to access the UC SDK.</p>
 */
public class ClientPlatformImpl extends BaseClientPlatformImpl implements ClientPlatform {

  /**
   * <p> Creates {@link ClientPlatformImpl} </p>
   * @param activity reference to Android {@link Activity}
   */
  public ClientPlatformImpl(Activity activity) {
    // Only the application context is passed on, never the Activity itself.
    super(activity.getApplicationContext());
  }

  /**
   * <p> Creates {@link ClientPlatformImpl} </p>
   * @param ctx reference to Android {@link Context}
   */
  public ClientPlatformImpl(Context ctx) {
    super(ctx);
  }

  @Override
  public Device getDevice() {
    // This cast, like the one in getUser, depends on createDevice and createUser returning only
    // DeviceImpl and UserImpl.
    return (Device) super.getDevice(true);
  }

  @Override
  public User getUser() {
    return (User) super.getUsr();
  }

  @Override
  BaseDeviceImpl createDevice(BaseUserImpl usr) {
    // The cast to UserImpl holds only for a user that came from createUser.
    return new DeviceImpl(this, (UserImpl) usr);
  }

  @Override
  BaseUserImpl createUser() {
    return new UserImpl(this);
  }

}
