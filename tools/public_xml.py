#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource that res/ ships, pinned to the number that
the committed R.java gives it, with each id declared, so that aapt's table and R.java agree.
Run it after adding or removing a resource."""
import os, re, sys

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(top, "src/main/res")
r_java = open(os.path.join(top, "src/main/java/com/norrinor/eu/virtualtycoon/R.java")).read()

numbers = {}
for block in re.finditer(r"class (\w+) \{(.*?)\n    \}", r_java, re.S):
    for name, value in re.findall(r"int (\w+) = (\d+);", block.group(2)):
        numbers[(block.group(1), name)] = int(value)

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
              "string-array": "array", "integer-array": "array", "array": "array", "drawable": "drawable"}
shipped, ids = set(), set()
for folder in sorted(os.listdir(res)):
    kind = folder.split("-")[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, f)
        text = open(path, encoding="latin-1").read()
        if kind == "values":
            if f == "public.xml":
                continue
            for tag, name in re.findall(r"<([\w-]+)\s+name=\"([\w.]+)\"", text):
                if tag in VALUE_TAGS:
                    shipped.add((VALUE_TAGS[tag], name))
            for name in re.findall(r"<attr\s+name=\"(\w+)\"\s+format", text):
                shipped.add(("attr", name))
        else:
            shipped.add((kind, f.split(".")[0]))
        ids.update(re.findall(r"@\+id/(\w+)", text))
shipped.update(("id", i) for i in ids)

key = lambda k: (k[0], k[1].replace(".", "_"))
missing = sorted(k for k in shipped if key(k) not in numbers)
if missing:
    sys.exit("not in R.java: " + ", ".join("%s/%s" % k for k in missing))
lines = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Written by tools/public_xml.py from R.java. -->", "<resources>"]
lines += ['    <item type="id" name="%s"/>' % i for i in sorted(ids)]
for kind, name in sorted(shipped):
    lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, numbers[key((kind, name))]))
lines.append("</resources>")
open(os.path.join(res, "values/public.xml"), "w").write("\n".join(lines) + "\n")
