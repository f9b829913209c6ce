// Reports the game controllers connected to this Mac on stdout, one line each, for WII-UU's MacPads:
//   pad+ K NAME   a controller connected, under the key K
//   pad- K        it went away
//   in K LINE     its input, LINE being "b BUTTON 0|1" or "s STICK X Y" (Y grows downwards)
// Buttons are named as on a Wii U GamePad: A on the right, B at the bottom.
import Foundation
import GameController

setvbuf(stdout, nil, _IOLBF, 0)
var keys: [ObjectIdentifier: Int] = [:]
var next = 0

func say(_ line: String) {
    print(line)
}

func attach(_ controller: GCController) {
    let id = ObjectIdentifier(controller)
    if keys[id] != nil { return }
    let key = next
    next += 1
    keys[id] = key
    say("pad+ \(key) \(controller.vendorName ?? "Controller")")
    guard let pad = controller.extendedGamepad else { return }
    func button(_ input: GCControllerButtonInput?, _ name: String) {
        input?.pressedChangedHandler = { _, _, pressed in say("in \(key) b \(name) \(pressed ? 1 : 0)") }
    }
    button(pad.buttonA, "B")
    button(pad.buttonB, "A")
    button(pad.buttonX, "Y")
    button(pad.buttonY, "X")
    button(pad.leftShoulder, "L")
    button(pad.rightShoulder, "R")
    button(pad.leftTrigger, "ZL")
    button(pad.rightTrigger, "ZR")
    button(pad.buttonMenu, "PLUS")
    button(pad.buttonOptions, "MINUS")
    button(pad.buttonHome, "HOME")
    button(pad.leftThumbstickButton, "L3")
    button(pad.rightThumbstickButton, "R3")
    button(pad.dpad.up, "UP")
    button(pad.dpad.down, "DOWN")
    button(pad.dpad.left, "LEFT")
    button(pad.dpad.right, "RIGHT")
    pad.leftThumbstick.valueChangedHandler = { _, x, y in say("in \(key) s 0 \(x) \(-y)") }
    pad.rightThumbstick.valueChangedHandler = { _, x, y in say("in \(key) s 1 \(x) \(-y)") }
}

GCController.shouldMonitorBackgroundEvents = true
NotificationCenter.default.addObserver(forName: .GCControllerDidConnect, object: nil, queue: .main) { note in
    if let controller = note.object as? GCController { attach(controller) }
}
NotificationCenter.default.addObserver(forName: .GCControllerDidDisconnect, object: nil, queue: .main) { note in
    guard let controller = note.object as? GCController,
          let key = keys.removeValue(forKey: ObjectIdentifier(controller)) else { return }
    say("pad- \(key)")
}
GCController.controllers().forEach(attach)
GCController.startWirelessControllerDiscovery {}
RunLoop.main.run()
