#!/usr/bin/env python3
"""Prints the pom's exclude list: the Java files of src/main/java and stubs/ that do not compile with the rest.
Compiles them all, drops every file that has an error, and again, until what is left compiles.
Run from the project's root: python3 .ci/compiling.py CLASSPATH_FILE"""
import os, re, subprocess, sys, tempfile

ROOTS = ('src/main/java/', 'stubs/')
cp = open(sys.argv[1]).read().strip()
files = sorted(os.path.join(d, f) for r in ROOTS for d, _, fs in os.walk(r) for f in fs if f.endswith('.java'))
left = set(files)
while True:
    with tempfile.TemporaryDirectory() as out, tempfile.NamedTemporaryFile('w', suffix='.txt') as lst:
        lst.write('\n'.join(sorted(left))); lst.flush()
        r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '1000000', '-encoding', 'UTF-8', '-implicit:none',
                            '-sourcepath', '', '-d', out, '-cp', cp, '@' + lst.name],
                           stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    bad = {m.group(1) for m in re.finditer(r'^(.+\.java):\d+: error:', r.stdout, re.M)} & left
    if r.returncode == 0 or not bad:
        break
    left -= bad
out = set(files) - left

def rel(p):
    for r in ROOTS:
        if p.startswith(r): return p[len(r):]

# A folder all of whose files (and subfolders') stay out is written as one pattern.
dirs = {}
for p in files:
    d = os.path.dirname(rel(p))
    while True:
        dirs.setdefault(d, []).append(p)
        if not d: break
        d = os.path.dirname(d)
pats, covered = [], set()
for d in sorted(dirs, key=lambda d: (d.count('/'), d)):
    if d and all(p in out for p in dirs[d]) and not any(d.startswith(c + '/') for c in covered):
        covered.add(d); pats.append(d + '/**')
for p in sorted(out):
    if not any(rel(p).startswith(c + '/') for c in covered):
        pats.append(rel(p))
print('%d of %d files compile' % (len(left), len(files)), file=sys.stderr)
for p in pats:
    print('                        <exclude>%s</exclude>' % p)
