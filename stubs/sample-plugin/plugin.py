#!/usr/bin/env python3
"""A sample native plugin for WII-UU, written as a third party would: it shows two entries, a
greeting with a text field that echoes what is submitted, and a button that switches to a second
view and back. It speaks WII-UU's plugin protocol: JSON lines on stdio."""
import json
import sys

name = ""
page = "home"


def show():
    if page == "home":
        entries = [
            {"title": "Hello, " + name if name else "Greeting",
             "textField": {"id": "name", "value": name, "placeholder": "Your name"}, "buttons": []},
            {"title": "More", "buttons": [{"id": "more", "label": "Show more", "busy": False}]},
        ]
        status = "Type your name, or show more."
    else:
        entries = [{"title": "The second view", "buttons": [{"id": "back", "label": "Back", "busy": False}]}]
        status = "This is the second view."
    print(json.dumps({"view": {"id": page, "title": "Sample plugin", "closeButton": True,
                               "status": status, "entries": entries}}), flush=True)


show()
for line in sys.stdin:
    message = json.loads(line)
    if message.get("cmd") == "submit" and message.get("field") == "name":
        name = message.get("value", "")[:40]
    elif message.get("cmd") == "activate":
        page = {"more": "more", "back": "home"}.get(message.get("button"), page)
    show()
