/*
 * Declares one builder for each kind of outgoing command, each returning the matching Command
 * subclass. createNoData and createAuthenticate are marked never to return null, and the other
 * builders carry no such mark.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.support.annotation.NonNull;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.PasswordType;
import com.evtevia.elektrobockprotocol.model.PwhProgram;
import com.evtevia.elektrobockprotocol.model.SwitchedOutputProgram;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;

import java.util.Calendar;

public interface ICommandFactory {
	@NonNull
	Command createNoData();

	@NonNull
	Authenticate createAuthenticate(final PasswordType type, final String password);

	SetTime createSetTime(final Calendar calendar);

	GetConstant createGetConstant(final String constant);

	SetConstant createSetConstant(final String constant, final int value);

	GetProgram createGetProgram(final int element);

	/**
	 * The three createSetProgram overloads take different program types, yet all of them return
	 * SetProgram.
	 */
	SetProgram createSetProgram(final PwhProgram program);

	SetProgram createSetProgram(final TemperatureProgram program);

	SetProgram createSetProgram(final SwitchedOutputProgram program);

	Disconnect createDisconnect();

	/**
	 * Returns the general Command type, not a specific subclass.
	 */
	Command createSetElement(final Element element);
}
