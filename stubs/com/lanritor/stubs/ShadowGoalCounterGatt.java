package com.lanritor.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the goal counter stand-in: Robolectric's BluetoothGatt, which also hands each
 * descriptor write on to the GoalCounterDevice so that it can answer it. Registered in
 * robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class ShadowGoalCounterGatt extends ShadowBluetoothGatt
{
  @Implementation
  @Override
  protected boolean writeDescriptor( BluetoothGattDescriptor descriptor )
  {
    boolean issued = super.writeDescriptor( descriptor );
    if( GoalCounterDevice.current != null ) GoalCounterDevice.current.onDescriptorWritten( descriptor );
    return issued;
  }
}
