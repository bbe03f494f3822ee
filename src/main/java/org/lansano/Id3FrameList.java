/*
 * Keeps tag frames keyed by frame ID. Each value is either one Id3Frame or a FrameContainer that
 * gathers repeated frames of the same ID. putFrame decides which form an ID takes, and the getters
 * unwrap it: getFrame and index 0 give the first frame, and getFrameCount gives 0, 1 or the
 * container size. The LinkedHashMap keeps IDs in first-insertion order for getFramesData and
 * toString.
 */
package org.lansano;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Id3FrameList {
	Map listFrames;
	/**
	 * Values are Id3Frame or FrameContainer, and getFramesData throws on anything else. Putting an
	 * existing key again keeps its original position.
	 */
	Map list = new LinkedHashMap(8);

	public boolean containsFrame(final String frameID) {
		return this.list.containsKey(frameID);
	}

	public Id3Frame getFrame(String frameID) {
		final Object foundValue = this.list.get(frameID);
		if (foundValue == null) {
			return null;
		} else if (foundValue instanceof FrameContainer) {
			return ((FrameContainer) foundValue).get(0);
		} else {
			return (Id3Frame) foundValue;
		}
	}

	public int getFrameCount(final String frameID) {
		if (this.containsFrame(frameID)) {
			final Object foundValue = this.list.get(frameID);
			if (foundValue instanceof FrameContainer) {
				return ((FrameContainer) foundValue).size();
			} else {
				return 1;
			}
		} else {
			return 0;
		}
	}

	public ByteArrayOutputStream getFramesData() {

		final ByteArrayOutputStream tagData = new ByteArrayOutputStream();

		final Iterator dataValues = this.list.values().iterator();

		Object tmp;
		while (dataValues.hasNext()) {
			tmp = dataValues.next();
			// Each single frame appends its full getAllData bytes in map order. An IOException is
			// printed and the loop goes on.
			if (tmp instanceof Id3Frame) {
				try {
					((Id3Frame) tmp).getAllData().writeTo(tagData);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			} else if (!(tmp instanceof FrameContainer)) {
				throw new RuntimeException(
						"This case should never occure please report this problem to the developer");
			} else { // is Container
				// TODO implement this
				System.out.println("ERROR unimplemented");
			}
		}

		return tagData;
	}

	public Id3Frame getMultiFrame(final String frameID, final int index) {
		if (this.containsFrame(frameID)) {
			if (index == 0) {
				return this.getFrame(frameID);
			} else {
				final Object foundValue = this.list.get(frameID);
				if (foundValue instanceof FrameContainer) {
					// An index above 0 reaches only a container whose type matches the ID. A
					// single frame gives null, and so does an index at or past the container size.
					if (((FrameContainer) foundValue).getType()
							.equals(frameID)) {
						if (index < ((FrameContainer) foundValue).size()) {
							return ((FrameContainer) foundValue).get(index);
						}
					}
				}
			}
		}
		return null;
	}

	public void putFrame(final Id3Frame frame) {
		// Example: a second COMM frame finds the first stored alone, so the else branch wraps the
		// first in a new FrameContainer, adds the second and replaces the entry. A third COMM goes
		// straight into that container.
		if ((frame instanceof Id3FrameMultiple)
				&& this.list.containsKey(frame.getFrameID())) {
			final Object weHaveThis = this.list.get(frame.getFrameID());
			if ((weHaveThis instanceof FrameContainer)
					&& ((FrameContainer) weHaveThis).getType().equals(
							frame.getFrameID())) {
				((FrameContainer) weHaveThis).add((Id3FrameMultiple) frame);
			} else { // is no FrameContainer so we create a new one
				final FrameContainer newFrame = new FrameContainer(
						(Id3FrameMultiple) weHaveThis);
				newFrame.add((Id3FrameMultiple) frame);
				this.list.put(newFrame.getType(), newFrame);
			}
		} else {
			// A frame that is not multiple, or that has a new ID, replaces whatever the ID held, a
			// container included.
			this.list.put(frame.getFrameID(), frame);
		}
	}

	public void removeFrame(final String frameID) {
		final Object qFound = this.list.get(frameID);
		// A container loses only its first frame and keeps its entry. A single frame, or an absent
		// ID, is removed outright.
		if ((qFound != null) && (qFound instanceof FrameContainer)) // implies
																	// multiple
		{
			((FrameContainer) qFound).remove(0);
		} else {
			this.list.remove(frameID);
		}
	}

	@Override
	public synchronized String toString() {
		final Iterator values = this.list.values().iterator();
		String ret = "";

		while (values.hasNext()) {
			ret += values.next().toString() + "\n\n";
		}
		return ret;
	}

	public byte[] writeBytes() {
		// TODO implemnt
		return null;
	}
}
